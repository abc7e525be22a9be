/*
 * Receives Firebase Cloud Messaging pushes and token refreshes for the app. For each incoming
 * message it reads fields from the data payload and reports delivery to the server twice, through
 * the push-receiving service and through PushStatusRequests. Then, only if the stored user has a
 * token, it either shows a notification through ForegroundNotification or sends an in-app
 * broadcast for payment events. On a new registration token it writes the token into the stored
 * MobileDevice and sends it to the server. Both server calls use the shared RESTClient and run
 * asynchronously.
 */
package ua.com.telbetia.boosik.net.push;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.MobileDevice;
import ua.com.telbetia.boosik.models.pojo.Register;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikConstants;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.ForegroundNotification;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.PushStatusRequests;
import ua.com.telbetia.boosik.utils.enums.NotificationTypes;

public class BoosikFirebaseMessagingService extends FirebaseMessagingService {

    private RESTClient restClient =RESTClient.getInstance();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if(remoteMessage==null)
            return;

        // Keys used from the data payload are message, title, type, pushMessageId and, for order
        // pushes, order_id.
        Map<String, String> data = remoteMessage.getData();
        Logger.e(getClass() + " onMessageReceived " + remoteMessage.getData());
        String msg = data.get("message");

        Logger.e(getClass().getSimpleName() + " onMessageReceived " + remoteMessage);
        String title = data.get("title");
        String typeName = data.get("type");

        // undef is the fallback: valueOf throws IllegalArgumentException for a name not in
        // NotificationTypes and NullPointerException when type is missing, and both leave undef,
        // which the switch ignores.
        NotificationTypes type = NotificationTypes.undef;
        try {
            type = NotificationTypes.valueOf(typeName);
        } catch (IllegalArgumentException iae) {
            Logger.e(getClass().getSimpleName() + "  unknown push type");
        } catch (NullPointerException npe) {
            Logger.e(getClass().getSimpleName() + "  null push type");
        }

        // Delivery is reported before the user check, so it is sent even when no user is logged in
        // and for unknown types.
        String  pushId= data.get("pushMessageId");
        deliveredPush(pushId);
        new PushStatusRequests().pushReceived(pushId);
        ForegroundNotification foregroundNotification = new ForegroundNotification(this);
            BoosikSP boosikSP = BoosikSP.getInstance(getApplicationContext());
        User user = new User();
        // If reading the stored user throws NullPointerException, the default User created above
        // is kept, and its token decides whether to go on.
        try {
            user = boosikSP.getUserData();
        } catch (NullPointerException npe) {
            Logger.e("null user");
            npe.printStackTrace();
        }

        // Without a session token, no notification or broadcast is produced.
        if (TextUtils.isEmpty(user.getToken())) {
            Logger.e(getClass().getSimpleName() + " onMessageReceived null token ");
            return;
        }
        switch (type) {

            // Notifications for this type carry the push id, while the order-related types below
            // carry the order id instead.
            case orders_list: {
                foregroundNotification.setGcmMessageId(pushId);
                foregroundNotification.newNotification(title, msg, msg, typeName);
                break;
            }
            // All these order and chat types fall through to one block, which builds the
            // notification with the order_id from the payload.
            case order_proposal_couriers:

            case order_control_average:

            case order_control_rate_average:

            case order_control_courier:

            case parcel_picking_code:

            case parcel_deliver_code:

            case chat_new_message: {
                String orderId = data.get("order_id");
                Logger.e(getClass().getSimpleName() + " onMessageReceived order_id " + orderId);
                foregroundNotification.setOrderId(orderId);
                foregroundNotification.newNotification(title, msg, msg, typeName);
                break;
            }

            // Payment results produce no notification; they are only broadcast to in-app
            // listeners.
            case wfp_charge_response_success: {
                sendSuccessCharge();
                break;
            }

            case wfp_cc_response_success: {
                sendSuccessCardLinking();
                break;
            }

            case courier_calendar: {
                foregroundNotification.setGcmMessageId(pushId);
                foregroundNotification.newNotification(title, msg, msg, typeName);
                break;
            }
            case courier_access_deny:
            {

                foregroundNotification.setGcmMessageId(pushId);
                foregroundNotification.newNotification(title, msg, msg, typeName);
                break;
            }
            default:

        }
    }

    /**
     * Local broadcasts reach only receivers registered with LocalBroadcastManager inside this app
     * process.
     */
    private void sendSuccessCharge() {

        final Intent successIntent = new Intent(BoosikConstants.WFP_CHARGE_BR_INTENT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(successIntent);
    }
    private void sendSuccessCardLinking() {

        final Intent successIntent = new Intent("Boosik_WFP_ADD_CARD_BR_INTENT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(successIntent);
    }
    private void deliveredPush(String pushId) {
                // The result is only logged; on a non-2xx response body() is null, which Gson
                // writes as the text null.
                restClient.getPushReceivingService().pushDelivered(pushId).enqueue(new Callback<Register>() {
                    @Override
                    public void onResponse(Call<Register> call, Response<Register> response) {
                        String data = new Gson().toJson(response.body(), Register.class);
                        Logger.e(" deliveredPush  pushId " + pushId + " " + data);
                    }
                    @Override
                    public void onFailure(Call<Register> call, Throwable t) {
                        // Network and parsing failures are sent to Crashlytics and are not
                        // retried.
                        FirebaseCrashlytics.getInstance().recordException(t);
                    }
                });
    }
    @Override
    public void onNewToken(String registrationId) {
        // The user and the device are each read inside their own try block, and either one missing
        // leaves its variable null.
        BoosikSP boosikSP = BoosikSP.getInstance(this);
        User user = null;
        try {
            user = boosikSP.getUserData();
        } catch (NullPointerException npe) {
            Logger.e(getClass().getSimpleName() + "  onTokenRefresh null user");

        }

        MobileDevice mobileDevice=null;
        try {
             mobileDevice = boosikSP.getMobileDevice();
        } catch (NullPointerException npe) {
            Logger.e(getClass().getSimpleName() + "  onTokenRefresh null MobileDevice");
        }
        // The new token is stored and sent only when a device record exists and the user has a
        // session token; otherwise it is only logged and is not saved.
        if(mobileDevice!=null&&user!=null&&!TextUtils.isEmpty(user.getToken()))
        {

            mobileDevice.setToken(registrationId);
            boosikSP.putMobileDevice(mobileDevice);
            onRefreshServerPushInfo(user.getToken(), mobileDevice);

        }
        Logger.e(getClass().getSimpleName() + " registerGCM token " + registrationId);


    }
    private void onRefreshServerPushInfo(final String token, final MobileDevice mobileDevice) {

                // Sends the session token, a fixed language code en and the updated device; the
                // server reports success as a status string.
                restClient.getPushReceivingService().refreshFirebaseToken(token,"en", mobileDevice).enqueue(new Callback<StatusResult>() {
                    @Override
                    public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {

                        if (!response.isSuccessful() || response.body() == null) {
                            Logger.e(BoosikFirebaseMessagingService.class.getSimpleName() + " is not Successful onRefreshServerPushInfo ");
                            return;
                        }
                        // Success means the status string equals "true"; any other value is logged
                        // but not retried.
                        if (!response.body().getStatus().equals(String.valueOf(true))) {
                            Logger.e(BoosikFirebaseMessagingService.class.getSimpleName() + " is not Successful onRefreshServerPushInfo ");
                        }
                    }

                    @Override
                    public void onFailure(Call<StatusResult> call, Throwable t) {
                        Logger.e(BoosikFirebaseMessagingService.class.getSimpleName() + " onFailure onRefreshServerPushInfo ");
                        t.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(t);

                    }
                });

    }
}
