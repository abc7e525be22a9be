/*
 * Chooses the first order screen from intent extras in createFragment and places it in
 * orders_container once, on a fresh start. Activity results are passed on to every fragment the
 * manager holds.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.DeliveryRateFragment;
import ua.com.telbetia.boosik.fragments.OrderListFragment;
import ua.com.telbetia.boosik.utils.BoosikConstants;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.enums.NotificationTypes;

/**
 * Hosts the order screens in orders_container. With an "ORDER_ID_KEY" extra the list opens that
 * order; with "ORDER_ACTION_RATE_KEY" as well, the delivery rating of that order is shown.
 */
public class OrdersActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.orders_container, createFragment(getIntent())).commit();
        }
    }

    private Fragment createFragment(Intent intent) {
        String orderId = intent.getStringExtra("ORDER_ID_KEY");
        // A null or empty id gives the plain list, and the other extras are then ignored.
        if (TextUtils.isEmpty(orderId)) {
            return OrderListFragment.newInstance();
        }
        // Rating is chosen only for the exact value "ORDER_ACTION_RATE". Calling equals on the
        // literal makes a missing extra simply false.
        if ("ORDER_ACTION_RATE".equals(intent.getStringExtra("ORDER_ACTION_RATE_KEY"))) {
            return DeliveryRateFragment.newInstance(orderId);
        }
        // The list opens the order only when an action comes with the id.
        String nextAction = intent.getStringExtra(BoosikConstants.ORDER_NEXT_ACTION_KEY);
        // A missing or empty action falls back to the orders_list name, so an id alone still
        // reaches the list with an action. For example, id "42" without an action gives
        // newInstance("orders_list", "42").
        if (TextUtils.isEmpty(nextAction)) {
            nextAction = NotificationTypes.orders_list.name();
        }
        return OrderListFragment.newInstance(nextAction, orderId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Null entries in the fragment list are skipped. Every other fragment gets the same
            // result and must check its own request code.
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
