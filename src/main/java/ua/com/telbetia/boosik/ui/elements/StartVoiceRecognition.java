package ua.com.telbetia.boosik.ui.elements;

/**
 * Callback asking the implementer to begin voice recognition.
 */
public interface StartVoiceRecognition {
    /**
     * Required request code for voice recognition activity
     * @param REQUEST_CODE
     */
    void onRecognitionStart(int REQUEST_CODE);
}
