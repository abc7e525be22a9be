/*
 * Drives a newly signed-up user from the map screen's transactions button into
 * TransactionsActivity with Robolectric. It checks that the started intent targets that activity
 * and that, once loading ends, the empty label shows and the list does not.
 */
package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;

@RunWith(RobolectricTestRunner.class)
public class TransactionsActivityTest {

    @Test
    public void theMapsTransactionsButtonShowsTheEmptyLabelForANewUser() throws IOException {
        StandIn.signUp("Halyna", "Tkachenko");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.transaction_linear_layout).performClick();
        // Robolectric does not launch the next activity itself, so the intent the click recorded
        // is read from the shadow and passed to buildActivity below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TransactionsActivity.class.getName(), intent.getComponent().getClassName());
        TransactionsActivity activity = Robolectric.buildActivity(TransactionsActivity.class, intent).setup().get();
        StandIn.awaitNoProgress(activity); // the loading's progress

        assertEquals("", StandIn.lastLog("POST /AppClient_1.0/gettransactions.php"));
        // isShown is true only when the view and all its ancestors are visible, so this checks
        // that the label really appears on screen.
        assertTrue(activity.findViewById(R.id.empty_transactions_list_label).isShown());
        assertFalse(activity.findViewById(R.id.transactions_recycler_view).isShown());
    }
}
