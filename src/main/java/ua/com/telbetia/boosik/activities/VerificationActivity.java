/*
 * Reads the screen code and the order id from the intent and places the matching check screen in
 * its container once, on a fresh start. An unknown code closes the activity. Results of other
 * activities are passed on to every fragment held.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.DeliveryRateFragment;
import ua.com.telbetia.boosik.fragments.OrderIssuanceFragment;
import ua.com.telbetia.boosik.fragments.OrderReceivingFragment;
import ua.com.telbetia.boosik.utils.LocaleHelper;

/**
 * Order checks with a code and photo: START_FRAGMENT_KEY 256 is the courier's pick-up, 257 the
 * hand-over, 258 the customer's delivery rating of the order in ORDER_ID_KEY.
 */
public class VerificationActivity extends AppCompatActivity {

    /**
     * Both keys carry the class's simple name as a prefix, so senders must use these constants
     * rather than bare text.
     */
    public static final String START_FRAGMENT_KEY = VerificationActivity.class.getSimpleName() + "START_FRAGMENT_KEY";
    public static final String ORDER_ID_KEY = VerificationActivity.class.getSimpleName() + "ORDER_ID_KEY";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        if (savedInstanceState == null) {
            // The id is passed on as read and may be null when the extra is missing.
            String orderId = getIntent().getStringExtra(ORDER_ID_KEY);
            Fragment fragment;
            switch (getIntent().getIntExtra(START_FRAGMENT_KEY, 0)) {
                case 256:
                    fragment = OrderReceivingFragment.newInstance(orderId);
                    break;
                case 257:
                    fragment = OrderIssuanceFragment.newInstance(orderId);
                    break;
                case 258:
                    fragment = DeliveryRateFragment.newInstance(orderId);
                    break;
                // Any other code, for example 0 from a missing extra, finishes the screen. The
                // return skips the commit, since no fragment was chosen.
                default:
                    finish();
                    return;
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every non-null fragment receives the same result, so each must check the request code it
        // started.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
