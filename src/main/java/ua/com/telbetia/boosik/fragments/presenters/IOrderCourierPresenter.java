package ua.com.telbetia.boosik.fragments.presenters;

import android.location.Location;

import ua.com.telbetia.boosik.models.pojo.CourierSuggestion;

/**
 * Actions the courier order screen passes to its presenter. Calls that reach the server take the
 * access token and language code.
 */
public interface IOrderCourierPresenter {

    void getOrderInfo(String accessToken, String languageCode, String orderId);

    void onCurrentLocationChanged(Location location);

    void countChatUnreadMessages(String accessToken, String languageCode, String orderId);

    void addCourierSuggestion(String accessToken, String languageCode);

    void removeCourierSuggestion(String accessToken, String languageCode,
                                 String orderId);

    /**
     * Both values are in milliseconds.
     */
    void onChangeTimerValue(long millisLeft, long countDownInterval);

    void onChangingCourierSuggestion(CourierSuggestion courierSuggestion);
}
