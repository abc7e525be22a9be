package ua.com.telbetia.boosik.ui.elements;

import android.content.Intent;

/**
 * Receives activity-result style arguments once recognition finishes, with requestCode identifying
 * the request.
 */
public interface VoiceResult {

    /**
     * This method will be executed after voice recognition
     * @param requestCode REQUEST_CODE
     * @param resultCode result code of the recognition
     * @param data object with voice recognition results
     */
    void onVoiceResult(int requestCode, int resultCode, Intent data);
}
