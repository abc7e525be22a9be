/*
 * Screen where the user picks an address, which is then written into the shared order as its start
 * or destination point. It reads the current order from the app-wide OrderCreationObservable and
 * registers as an observer so that later order changes replace its local copy. The embedded
 * AddressSearchBack view calls back through the voice and saver interfaces: voice input launches
 * the system speech recognizer and its result is routed back into that view, while a saved address
 * goes to the first free slot chosen by managePointType, is handed to the observable, and the
 * screen closes.
 */
package ua.com.telbetia.boosik.activities;

import static ua.com.telbetia.boosik.utils.enums.OrderPointTypes.FROM;
import static ua.com.telbetia.boosik.utils.enums.OrderPointTypes.TEMP_ADD_MARK;
import static ua.com.telbetia.boosik.utils.enums.OrderPointTypes.TO;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.models.OrderModel;
import ua.com.telbetia.boosik.models.OrderPoint;
import ua.com.telbetia.boosik.ui.elements.AddressSearchBack;
import ua.com.telbetia.boosik.ui.elements.AdrSaver;
import ua.com.telbetia.boosik.ui.elements.StartVoiceRecognition;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.enums.OrderPointTypes;
import ua.com.telbetia.boosik.utils.routing.observe.OrderCreationObservable;

public class AdrSearchActivity extends AppCompatActivity implements StartVoiceRecognition, AdrSaver, Observer {

    private AddressSearchBack addressSearch;
    private OrderModel orderModel;
    private OrderCreationObservable orderCreationObservable;
    private List<OrderPoint> orderPointList;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android O and later the whole window is excluded from autofill, so the address fields
        // get no autofill suggestions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(
                    View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        setContentView(R.layout.activity_adr_search);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // Pan mode shifts the window instead of resizing it when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Registered here and removed in onStop; in between, order changes on the shared
        // observable reach update.
        orderCreationObservable = ((BoosikApp) getApplicationContext()).getOrderCreationObservable();
        orderCreationObservable.addObserver(this);
        orderModel = orderCreationObservable.getOrder();
        addressSearch = findViewById(R.id.adr_search_back_view);
        addressSearch.setStartVoiceRecognition(this);
        addressSearch.setAdrSaver(this);

        orderPointList = new ArrayList<>();

        changeStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.divider_new));
    }

    /**
     * Status bar colour can only be set from Lollipop on, and translucent status must be cleared
     * and system-bar background drawing enabled for setStatusBarColor to take effect.
     */
    public void changeStatusBarColor(int color) {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    @Override
    public void onRecognitionStart(int recCode) {
        // The request uses the free-form language model; recCode comes back as the request code so
        // onActivityResult can route the result.
        final String LANGUAGE_MODEL_FREE_FORM = "free_form";

        Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, LANGUAGE_MODEL_FREE_FORM);
        try {
            startActivityForResult(speechRecognizerIntent, recCode);
        } catch (Exception e) {
            // Starting the recognizer throws when no app handles the intent; the exception is
            // caught, a toast is shown and the screen stays open.
            Toast.makeText(this, getString(R.string.order_adr_error_speech_label), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Picks the slot for the next address from what the order already holds: no points gives FROM,
     * only FROM gives TO, only TO gives FROM, and both give TEMP_ADD_MARK with a warning toast.
     * For example, an order with a start but no destination yields a one-element list of type
     * FROM, so TO is returned.
     */
    private OrderPointTypes managePointType() {
        OrderPointTypes pointType = TEMP_ADD_MARK;
        // Rebuilt on each call so it mirrors the current orderModel rather than earlier picks.
        orderPointList = new ArrayList<>();

        if (orderModel.getFrom() != null) {
            orderPointList.add(new OrderPoint(orderModel.getFrom(), FROM));
        }

        if (orderModel.getTo() != null) {
            orderPointList.add(new OrderPoint(orderModel.getTo(), TO));
        }

        switch (orderPointList.size()) {
            case 0:
                pointType = FROM;
                break;
            case 1:
                if (orderPointList.get(0).getPointType().equals(FROM)) {
                    pointType = TO;
                } else if (orderPointList.get(0).getPointType().equals(TO)) {
                    pointType = FROM;
                }
                break;
            case 2:
                pointType = TEMP_ADD_MARK;
                Toast.makeText(this, getString(R.string.order_max_adr_warning), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        return pointType;
    }

    @Override
    public void onSaveAdr(GeoInfo geoInfo) {
        if (geoInfo != null) {
            // managePointType runs before the switch, so its warning toast appears when both
            // points are already set.
            OrderPoint orderPoint = new OrderPoint(geoInfo, managePointType());
            OrderPointTypes pointType = orderPoint.getPointType();

            switch (pointType) {
                case FROM:
                    orderModel.setFrom(orderPoint.getGeoInfo());
                    break;
                case TO:
                    orderModel.setTo(orderPoint.getGeoInfo());
                    break;
                // TEMP_ADD_MARK lands here, leaving the order unchanged, yet the order is still
                // handed back and the screen still closes.
                default:
                    break;
            }
            // The updated order is handed back to the shared observable before the screen closes.
            orderCreationObservable.setOrder(orderModel);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the addObserver in onCreate, so a stopped activity no longer receives order
        // updates.
        orderCreationObservable.deleteObserver(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code used for voice address input
        if (requestCode == 437) {
            // Only voice-input results are passed on; the view receives the raw result code and
            // intent.
            addressSearch.onVoiceResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Notifications from any other observable type are ignored; an order change refreshes the
        // local copy so the next managePointType call sees it.
        if (observable.getClass().equals(OrderCreationObservable.class)) {
            orderModel = orderCreationObservable.getOrder();
        }
    }
}
