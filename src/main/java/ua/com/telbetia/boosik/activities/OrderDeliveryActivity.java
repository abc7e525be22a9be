package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.OrderMapFragment;
import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.models.OrderFromStore;
import ua.com.telbetia.boosik.models.OrderModel;
import ua.com.telbetia.boosik.models.pojo.Store;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;

/**
 * Delivery address choice for the store cart. The store is the fixed From point of a fresh shared
 * order; the map screen adds the To point and goes on to checkout.
 */
public class OrderDeliveryActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_delivery);
        if (savedInstanceState == null) {
            // The order must be in place before the map screen reads it.
            OrderModel order = new OrderModel();
            order.setFrom(getStorePlace(OrderFromStore.ORDER.getStore()));
            ((BoosikApp) getApplicationContext()).getOrderCreationObservable().setOrder(order);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new OrderMapFragment()).commit();
        }
    }

    private GeoInfo getStorePlace(Store store) {
        if (store == null) {
            return null;
        }
        GeoInfo place = new GeoInfo();
        place.setPlaceName(store.getName());
        place.setFormattedAddress(store.getAddress());
        try {
            place.setLat(Double.parseDouble(store.getLat()));
            place.setLng(Double.parseDouble(store.getLng()));
        } catch (NumberFormatException | NullPointerException e) {
            Logger.e(OrderDeliveryActivity.class.getSimpleName() + " store without coordinates");
        }
        return place;
    }
}
