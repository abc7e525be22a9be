/*
 * One end-to-end test of rating a courier. StandIn prepares a cash order with a chosen courier and
 * marks it delivered, then the customer's notification list is opened. The top row's intent is
 * checked for the order id and the start-fragment value before VerificationActivity is built from
 * it. Stars are set and a photo is handed back as the album's result; the done click must lead to
 * MainActivity. The rating is then read back from the courier service.
 */
package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.CouriersList;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.ui.imagepicker.activity.AlbumActivity;
import ua.com.telbetia.boosik.ui.imagepicker.model.Image;

@RunWith(RobolectricTestRunner.class)
public class DeliveryRateTest {

    /**
     * Once the courier hands the order over, the customer's newest notification opens the rating (258):
     * stars and a photo go to setrating.php.
     */
    @Test
    public void theDeliveredOrdersNotificationOpensTheRatingWhoseStarsAndPhotoRateTheCourier() throws Exception {
        User customer = StandIn.signUp("Marta", "Oliinyk");
        String id = StandIn.order(customer, "cash", "A lamp");
        User courier = StandIn.chosenCourier(customer, id);
        StandIn.deliver(customer, courier, id);
        NotificationsActivity notifications = NotificationsActivityTest.openNotifications(customer);
        StandIn.rows(notifications.findViewById(R.id.notifications_recycler_view)).get(0).performClick();
        Intent notification = shadowOf(notifications).getNextStartedActivity();
        assertEquals(id, notification.getStringExtra(VerificationActivity.ORDER_ID_KEY));
        // The default of 0 makes a missing START_FRAGMENT_KEY extra fail this assertion.
        assertEquals(258, notification.getIntExtra(VerificationActivity.START_FRAGMENT_KEY, 0));
        VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class, notification).setup().get();

        ((RatingBar) activity.findViewById(R.id.delivery_rating_bar)).setRating(4);
        activity.findViewById(R.id.delivery_rate_photo).performClick();
        // The intent started for a result is kept because receiveResult must be given the same
        // intent to match the reply to the request.
        Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = File.createTempFile("parcel", ".jpg");
        // A few bytes are written under a .jpg name, so a non-empty file exists at the path the
        // Image points to.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        List<Image> picked = new ArrayList<>(List.of(new Image(photo.getPath(), photo.getName(), photo.lastModified())));
        // The picked images go under EXTRA_PHOTOS_URL as an ArrayList, the form in which the album
        // activity returns its selection.
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra(AlbumActivity.EXTRA_PHOTOS_URL, new ArrayList<>(picked)));
        activity.findViewById(R.id.delivery_rating_done_text).performClick();

        StandIn.await(() -> OrdersActivityTest.started(activity, MainActivity.class) != null);
        CouriersList.CourierItem rated = RESTClient.getInstance().getCourierService()
                .getCourierById(customer.getToken(), "en", id, courier.getUserId()).execute().body().getSuggestions();
        // Four stars come back from the server as the string "4.0".
        assertEquals("4.0", rated.getRating());
    }
}
