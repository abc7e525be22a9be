/*
 * Shows a paged list of stores of the type passed in the launching intent, near the device's last
 * known location and optionally filtered by a search query. Each load goes from a trigger (first
 * start, pull to refresh, search submit or clear, or scrolling near the end) through
 * getLocationAndLoadData, which checks the location permission and reads the location, to
 * loadStoreList, which requests one page and appends it to the adapter. Triggers that start a new
 * list reset the page, bump loadGeneration and clear the adapter, so late replies to older
 * requests are dropped. The toolbar also shows a cart badge sized from the shared
 * OrderFromStore.ORDER product list.
 */
package ua.com.telbetia.boosik.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.adapters.StoreAdapter;
import ua.com.telbetia.boosik.models.OrderFromStore;
import ua.com.telbetia.boosik.models.pojo.Store;
import ua.com.telbetia.boosik.net.api.Network;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.PaginationScrollListener;

public class StoreListActivity extends AppCompatActivity {

    /**
     * Set when a next page is requested and cleared by its response, so the scroll listener won't
     * ask for another page meanwhile.
     */
    private boolean isLoading = false;
    /**
     * Set once a page comes back empty and reset only when a new list is started, so the scroll
     * listener stops asking for more pages.
     */
    private boolean isLastPage = false;
    /**
     * One-based number of the page that the next loadStoreList call sends.
     */
    private int currentPage = PAGE_START;
    /**
     * Bumped whenever the list is cleared, so responses to earlier requests are ignored.
     */
    private int loadGeneration = 0;
    private static final int PAGE_START = 1;
    private FusedLocationProviderClient mFusedLocationClient;
    private static final String ACCESS_FINE_LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Must match the case handled in onRequestPermissionsResult so the permission reply restarts
     * loading.
     */
    private static final int REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION = 1;
    private List<Store> storeList;
    private RecyclerView storeListRecyclerView;
    private StoreAdapter storeAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SearchView search;
    /**
     * Read from the intent extra "type" and sent unchanged as the first argument of every
     * store-list request.
     */
    private String storeType;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in this activity goes through the context returned by
        // LocaleHelper.onAttach rather than the raw base context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The autofill flag only exists from API 26 (O), so older devices skip it; it keeps this
        // window and all its child views out of autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView()
                    .setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        setContentView(R.layout.activity_store_list);

        storeList = new ArrayList<>();

        storeType = getIntent().getStringExtra("type");

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // setupToolbar must run before setupSearch because it assigns the search field.
        // setupSwipeRefresh must run before setupRecycler because setupRecycler starts the first
        // load, and that load may touch swipeRefreshLayout.
        setupToolbar();
        setupSearch();
        setupSwipeRefresh();
        setupRecycler();

    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // The spinner starts on because setupRecycler begins the first load right after this.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            currentPage = PAGE_START;
            isLastPage = false;
            // Responses already in flight still carry the old generation and are ignored, so they
            // can't append stale pages to the cleared list.
            loadGeneration++;
            storeAdapter.clear();
            // The refresh keeps whatever query is currently typed in the search field.
            getLocationAndLoadData(search.getQuery().toString());
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again on every resume so the cart badge shows changes made in other screens, such
        // as CartActivity.
        setupToolbar();
    }

    private void setupSearch() {
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                currentPage = PAGE_START;
                isLastPage = false;
                loadGeneration++;
                storeAdapter.clear();
                getLocationAndLoadData(query);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Emptying the field reloads the unfiltered list at once. Any other edit returns
                // false and waits for a submit.
                if (newText.isEmpty()) {
                    currentPage = PAGE_START;
                    isLastPage = false;
                    loadGeneration++;
                    storeAdapter.clear();
                    getLocationAndLoadData(null);
                    return true;
                }

                return false;
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.market_list_toolbar);
        // Assigns the search field that setupSearch and the refresh and scroll handlers read.
        search = toolbar.findViewById(R.id.search);
        toolbar.setNavigationIcon(R.drawable.ic_new_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        ImageButton cartImageButton = toolbar.findViewById(R.id.cart_image_button);
        TextView cartProductsCount = toolbar.findViewById(R.id.cart_products_count);

        // The badge and button are hidden when the product list is null or empty. Otherwise the
        // badge shows the number of entries in the list; for example, three entries show "3".
        if (OrderFromStore.ORDER.getProductList() == null || OrderFromStore.ORDER.getProductList().isEmpty()) {
            cartImageButton.setVisibility(View.INVISIBLE);
            cartProductsCount.setVisibility(View.INVISIBLE);
        } else {
            cartImageButton.setVisibility(View.VISIBLE);
            cartProductsCount.setVisibility(View.VISIBLE);
            cartProductsCount.setText(OrderFromStore.ORDER.getProductList().size() + "");
        }
        cartImageButton.setOnClickListener(v -> startActivity(new Intent(this, CartActivity.class)));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up action behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    private void setupRecycler() {
        storeListRecyclerView = findViewById(R.id.market_list_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        storeListRecyclerView.setLayoutManager(layoutManager);
        storeAdapter = new StoreAdapter(storeList);
        storeListRecyclerView.setAdapter(storeAdapter);

        storeListRecyclerView.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            protected void loadMoreItems() {
                // Marks a page as in flight and moves to the next page before requesting it. If
                // that request fails, pageLoadFailed undoes both changes.
                isLoading = true;
                currentPage += 1;

                swipeRefreshLayout.setRefreshing(true);
                getLocationAndLoadData(search.getQuery().toString());
            }

            @Override
            public int getTotalPageCount() {
                return 0;
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        // The first load starts with no query. Its reply fills page 1.
        getLocationAndLoadData(null);

    }

    private void getLocationAndLoadData(String query) {
        // Without the permission this only asks for it and returns. Loading resumes from
        // onRequestPermissionsResult with a null query.
        if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION_PERMISSION},
                    REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION);
            return;
        }

        // Captured before the asynchronous location read, so a refresh or search started meanwhile
        // makes this callback do nothing.
        final int generation = loadGeneration;
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, location -> {
                    if (generation != loadGeneration) {
                        return;
                    }
                    if (location != null) {
                        loadStoreList(location, query);
                    } else {
                        Toast.makeText(this, getString(R.string.location_off_warning), Toast.LENGTH_SHORT).show();
                        swipeRefreshLayout.setRefreshing(false);
                        pageLoadFailed();
                    }

                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After the grant, loading restarts without a query, whatever is typed in the
                    // search field.
                    getLocationAndLoadData(null);
                } else {
                    // A denial only shows a message and stops the spinner. No retry is made until
                    // another load is triggered.
                    Toast.makeText(this, R.string.camera_permission_setting_reject, Toast.LENGTH_LONG).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
                break;
        }
    }

    /**
     * After a next page failed to load, the scroll listener may ask for the same page again.
     */
    private void pageLoadFailed() {
        // Only a next-page load sets isLoading, so this touches nothing after a failed first page,
        // refresh or search. For example, a failed request for page 3 puts currentPage back to 2,
        // so the next scroll asks for page 3 again. Math.max keeps the page from going below 1.
        if (isLoading) {
            isLoading = false;
            currentPage = Math.max(PAGE_START, currentPage - 1);
        }
    }

    private void loadStoreList(Location location, String query) {
        Map<String, String> options = new HashMap<>();

        // Coordinates go as decimal strings built by string concatenation. "page" is always sent;
        // "q" is sent only for a non-empty query, so null and "" both mean no filter.
        options.put("lat", location.getLatitude() + "");
        options.put("lng", location.getLongitude() + "");
        options.put("page", currentPage + "");
        if (query != null && !query.isEmpty()) {
            options.put("q", query);
        }

        final int generation = loadGeneration;
        Network.API.getStoreList(storeType, options).enqueue(new Callback<List<Store>>() {
            @Override
            public void onResponse(@NonNull Call<List<Store>> call, @NonNull Response<List<Store>> response) {
                // A reply from before the last reset is dropped, and the spinner is left to the
                // newer request.
                if (generation != loadGeneration) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    isLoading = false;
                    // storeList now points at this page's items only. The adapter receives them
                    // through addStoreList.
                    storeList = response.body();
                    storeAdapter.addStoreList(storeList);
                    // An empty page is the only signal that the end of the list was reached.
                    if (response.body().size() == 0) {
                        isLastPage = true;
                    }
                } else {
                    // An error status or an empty body counts as a failed page, so the same page
                    // can be asked for again.
                    Toast.makeText(StoreListActivity.this, "Ошибка во время загрузки!", Toast.LENGTH_LONG).show();
                    pageLoadFailed();
                }
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(@NonNull Call<List<Store>> call, @NonNull Throwable t) {
                if (generation != loadGeneration) {
                    return;
                }
                Toast.makeText(StoreListActivity.this, getString(R.string.internet_error), Toast.LENGTH_LONG).show();
                // Network failures are reported to Crashlytics as well as shown to the user.
                FirebaseCrashlytics.getInstance().recordException(t);
                t.printStackTrace();
                swipeRefreshLayout.setRefreshing(false);
                pageLoadFailed();
            }
        });
    }
}
