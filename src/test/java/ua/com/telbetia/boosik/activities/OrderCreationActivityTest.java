package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.fragments.OrderMapFragment;
import ua.com.telbetia.boosik.models.OrderModel;

@RunWith(RobolectricTestRunner.class)
public class OrderCreationActivityTest {
    private ActivityController<OrderCreationActivity> controller;
    private OrderCreationActivity activity;
    private MapPlayer map;

    @Before
    public void clearOrder() {
        OrderModel stale = new OrderModel();
        stale.setOrderDescription("left from an earlier order");
        app().getOrderCreationObservable().setOrder(stale);
    }

    private static BoosikApp app() {
        return (BoosikApp) org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static OrderModel order() {
        return app().getOrderCreationObservable().getOrder();
    }

    /** MainMapFragment's add-order button shows the bottom sheet; the option's click starts the next screen. */
    private static Intent fromSheet(int option) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.add_order_linear_layout).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(option).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The wizard as "other" starts it; the test plays the map's ready callback, which Play services gives on a device. */
    private void open() {
        controller = Robolectric.buildActivity(OrderCreationActivity.class, fromSheet(R.id.main_popup_other_text_view)).setup();
        activity = controller.get();
        map = new MapPlayer();
        mapPage().onMapReady(map.map);
    }

    private OrderMapFragment mapPage() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OrderMapFragment) return (OrderMapFragment) fragment;
        }
        throw new AssertionError("no map page");
    }

    private View addressRow(int position) {
        RecyclerView list = activity.findViewById(R.id.order_adr_points_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the address row, then searches the address in AdrSearchActivity and picks the first answer. */
    private void searchAddress(int row, String text) {
        addressRow(row).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop();
        ActivityController<AdrSearchActivity> searchController = Robolectric.buildActivity(AdrSearchActivity.class, search).setup();
        AdrSearchActivity searchActivity = searchController.get();
        ((EditText) searchActivity.findViewById(R.id.search_input_edit_text)).setText(text);
        ListView results = searchActivity.findViewById(R.id.search_result_list);
        StandIn.await(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        results.performItemClick(null, 0, 0);
        StandIn.await(searchActivity::isFinishing);
        searchController.pause().stop().destroy();
        controller.restart().start().resume();
    }

    /** A tap on the map puts a marker at the geocoded address; a tap on that marker takes it. */
    private void tapMap(double lat, double lng) {
        map.markerClick = null;
        mapPage().onMapClick(new LatLng(lat, lng));
        StandIn.await(() -> map.markerClick != null);
        map.tapMarker();
    }

    private TextView km() {
        return activity.findViewById(R.id.km_text_view);
    }

    @Test
    public void addOrderSheetOpensParcelWizardWithNewOrderAndStoreLists() {
        Intent other = fromSheet(R.id.main_popup_other_text_view);
        assertEquals(OrderCreationActivity.class.getName(), other.getComponent().getClassName());
        assertNull(order().getOrderDescription());
        Intent restaurants = fromSheet(R.id.main_popup_restaurant_text_view);
        assertEquals(StoreListActivity.class.getName(), restaurants.getComponent().getClassName());
        assertEquals("restaurant", restaurants.getStringExtra("type"));
        assertEquals("supermarket", fromSheet(R.id.main_popup_supermarkets_text_view).getStringExtra("type"));
    }

    @Test
    public void routeFromAddressSearchAndMapTapShowsDistanceAndTariffPrice() {
        open();
        searchAddress(0, "Khreshchatyk");
        assertEquals("Khreshchatyk St", order().getFrom().getRouteName());
        tapMap(50.4627, 30.5205);
        assertEquals("Petra Sahaidachnoho St", order().getTo().getRouteName());
        StandIn.await(() -> km().getVisibility() == View.VISIBLE);
        assertEquals("1.56 km", km().getText().toString());
        // courier tariff of getpaymentconstant.php (60) times Kyiv's locality coefficient (2)
        assertEquals(120, order().getPrice().getMain());

        addressRow(1).findViewById(R.id.order_adr_del_image).performClick();
        assertNull(order().getTo());
        assertEquals(View.GONE, km().getVisibility());
        assertEquals(activity.getString(R.string.order_to_point_label),
                ((TextView) addressRow(1).findViewById(R.id.order_mock_destination_text_view)).getText().toString());
    }

    @Test
    public void addressesFillFromThenToAndAThirdIsRefused() {
        open();
        tapMap(50.4627, 30.5205);
        tapMap(50.455, 30.446);
        addressRow(0).findViewById(R.id.order_adr_del_image).performClick();
        // only To is left: the next address becomes From
        searchAddress(0, "Khreshchatyk");
        assertEquals("Khreshchatyk St", order().getFrom().getRouteName());
        assertEquals("Peremohy Ave", order().getTo().getRouteName());

        Intent search = new Intent(activity, AdrSearchActivity.class);
        AdrSearchActivity third = Robolectric.buildActivity(AdrSearchActivity.class, search).setup().get();
        ((EditText) third.findViewById(R.id.search_input_edit_text)).setText("Sahaidachnoho");
        ListView results = third.findViewById(R.id.search_result_list);
        StandIn.await(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        results.performItemClick(null, 0, 0);
        StandIn.await(third::isFinishing);
        assertEquals(third.getString(R.string.order_max_adr_warning), ShadowToast.getTextOfLatestToast());
        assertEquals("Khreshchatyk St", order().getFrom().getRouteName());
        assertEquals("Peremohy Ave", order().getTo().getRouteName());
    }

    /**
     * Plays Google's map, which Play services draws on a device (not here): it takes the app's markers
     * and listeners, and lets the test tap the last marker as a user would.
     */
    static final class MapPlayer implements InvocationHandler {
        final GoogleMap map;
        Object markerClick;

        MapPlayer() {
            CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class));
            BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zze.class));
            map = new GoogleMap(proxy(IGoogleMapDelegate.class));
        }

        private <T> T proxy(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        void tapMarker() {
            try {
                com.google.android.gms.maps.internal.zzar.class.getMethod("zza", com.google.android.gms.internal.maps.zzt.class)
                        .invoke(markerClick, proxy(com.google.android.gms.internal.maps.zzt.class));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "setOnMarkerClickListener":
                    markerClick = args[0];
                    return null;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return "map";
                default:
                    break;
            }
            Class<?> type = method.getReturnType();
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == float.class) return 0f;
            if (type == double.class) return 0d;
            if (type == long.class) return 0L;
            return type.isInterface() ? proxy(type) : null;
        }
    }
}
