/*
 * Shows details of a store passed in the intent: its name in the toolbar, its image, description,
 * address, a readable opening-hours line and a map marker at its coordinates. The MapView is bound
 * in initViews and then created and given the activity's lifecycle calls, as MapView requires. The
 * marker is placed once the map is ready, in onMapReady.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.pojo.Store;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.PicassoTrustAll;

public class StoreInfoActivity extends AppCompatActivity implements OnMapReadyCallback {

  private Store store;
  private MapView storeMapView;

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(LocaleHelper.onAttach(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_store_info);
    Intent intent = getIntent();
    // The "store" extra must be present, because setupToolbar and initViews read it straight away.
    store = (Store) intent.getSerializableExtra("store");
    setupToolbar();
    initViews();
    // MapView needs onCreate with the saved state before getMapAsync, and storeMapView is only
    // assigned inside initViews, so this order is required.
    storeMapView.onCreate(savedInstanceState);
    storeMapView.getMapAsync(this);
  }

  /**
   * onDestroy, onPause and onResume are passed on to the MapView so that it can manage its map
   * resources.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    storeMapView.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    storeMapView.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    storeMapView.onResume();
  }

  private void setupToolbar() {
    Toolbar toolbar = findViewById(R.id.store_info_toolbar);
    TextView toolbarTitle = toolbar.findViewById(R.id.store_info_title_text_view);
    toolbarTitle.setText(store.getName());
    toolbar.setNavigationIcon(R.drawable.ic_new_back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  private void initViews() {
    ImageView storeImage = findViewById(R.id.store_info_image_view);
    TextView storeAboutTitle = findViewById(R.id.store_about_title);
    TextView storeAbout = findViewById(R.id.store_about_text_view);
    TextView storeAddress = findViewById(R.id.store_address_text_view);
    TextView storeSchedule = findViewById(R.id.store_schedule_text_view);
    storeMapView = findViewById(R.id.store_address_map_view);
    // Falls back to the bundled store image if loading fails.
    PicassoTrustAll.getInstance(this)
            .load(store.getImage())
            .error(R.drawable.store_image)
            .into(storeImage);
    storeAbout.setText(store.getComment());
    storeAddress.setText(store.getAddress());
    storeSchedule.setText(getScheduleString());
    // The type "restaurant" selects the restaurant heading; every other type uses the store
    // heading.
    if (store.getType().equals("restaurant")) {
      storeAboutTitle.setText(getString(R.string.restaurant_info_about));
    } else {
      storeAboutTitle.setText(getString(R.string.store_info_about));
    }
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    // Coordinates arrive as strings, and parseDouble throws if either one is null or not a number.
    LatLng storeLatLng = new LatLng(
            Double.parseDouble(store.getLat()),
            Double.parseDouble(store.getLng()));
    Marker storeMarker = googleMap.addMarker(new MarkerOptions()
            .position(storeLatLng));
    storeMarker.setTag(0);
    // Zoom level 15 centres the camera on the store at street level.
    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(storeLatLng, 15));
  }

  /**
   * Monday's hours stand for all weekdays, and a value of 0 from getSaturday or getSunday leaves
   * that day out. Example: Monday 9:00 to 20:00, both weekend values non-zero, and Saturday and
   * Sunday both 10:00 to 18:00. The first branch fails because the hours differ, so the last
   * branch gives the weekday span plus one shared weekend span.
   */
  private String getScheduleString() {
    String weekdays = store.getMondayStart() + " до " + store.getMondayEnd();
    String saturday = store.getSaturdayStart() + " до " + store.getSaturdayEnd();
    String sunday = store.getSundayStart() + " до " + store.getSundayEnd();

    String scheduleString;

    // All seven days open with identical hours collapse into one span.
    if (store.getSaturday() != 0 && store.getSunday() != 0
            && weekdays.equals(saturday) && weekdays.equals(sunday)) {
      scheduleString = "Пн-Нд с " + weekdays;
    } else if (store.getSaturday() == 0 && store.getSunday() == 0) {
      scheduleString = "Пн-Пт с " + weekdays;
    } else if (store.getSaturday() == 0) {
      scheduleString = "Пн-Пт с " + weekdays + ", Нд с " + sunday;
    } else if (store.getSunday() == 0) {
      scheduleString = "Пн-Пт с " + weekdays + ", Сб с " + saturday;
    } else {
      scheduleString = "Пн-Пт с " + weekdays + (saturday.equals(sunday)
              ? ", Сб-Нд с " + sunday
              : ", Сб с " + saturday + ", Нд с " + sunday);
    }

    return scheduleString;
  }
}
