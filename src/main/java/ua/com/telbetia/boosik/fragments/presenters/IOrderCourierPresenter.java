package ua.com.telbetia.boosik.fragments.presenters;

import android.location.Location;

import ua.com.telbetia.boosik.models.pojo.CourierSuggestion;

/**
 * Actions the courier order screen passes to its presenter. Calls that reach the server take the
 * access token and user id.
 */
public interface IOrderCourierPresenter {

    void getOrderInfo(String userToken, String userId, String orderId);

    void onCurrentLocationChanged(Location location);

    void contChatUnreadMessages(String accessToken, String userId, String orderId);

    void addCourierSuggestion(String accessToken, String userId);

    void removeCourierSuggestion(String accessToken, String userId,
                                 String suggestionId);

    /**
     * Both values are in milliseconds.
     */
    void onChangeTimerValue(long valueLeft, long valueWanted);

    void onChangingCourierSuggestion(CourierSuggestion courierSuggestion);
}
