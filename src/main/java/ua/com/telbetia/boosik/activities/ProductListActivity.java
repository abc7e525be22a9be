/*
 * Shows one store's products in two swipeable lists, the full list and the shared list, with a
 * horizontal category strip, a search box and a cart summary. Startup reads the store id from the
 * intent, draws the cart toolbar, then requests the store's product list. Search, pager, tab
 * buttons and categories are wired up only when that response arrives, because they need the
 * loaded store and fragments. The cart views read the shared OrderFromStore.ORDER object and are
 * redrawn on resume and whenever a fragment reports an interaction or clearCart is called.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.adapters.CategoryAdapter;
import ua.com.telbetia.boosik.adapters.ProductsViewPagerAdapter;
import ua.com.telbetia.boosik.fragments.ProductFragment;
import ua.com.telbetia.boosik.fragments.dialog.ChangeStoreFragment;
import ua.com.telbetia.boosik.models.OrderFromStore;
import ua.com.telbetia.boosik.models.pojo.Category;
import ua.com.telbetia.boosik.models.pojo.Store;
import ua.com.telbetia.boosik.net.api.Network;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;

public class ProductListActivity extends AppCompatActivity implements ProductFragment.OnListFragmentInteractionListener,
        ChangeStoreFragment.OnChangeStoreListener {

  private SearchView search;
  /**
   * Read from the launching intent's "store_id" extra; it is 0 when the extra is absent, and that
   * 0 is still sent to the API.
   */
  private int storeId;
  private Button shareListButton;
  private Button fullListButton;
  private ViewPager viewPager;
  /**
   * This field and shareListFragment are created in setupViewPager and stay null until the product
   * list has loaded, so the search and category callbacks depend on that load having finished.
   */
  private ProductFragment fullListFragment;
  private ProductFragment shareListFragment;
  private Button bottomCartButton;
  private RecyclerView categoryRecycler;
  /**
   * Replaced by each successful response from loadStore or loadCategories.
   */
  private Store store;
  /**
   * Filled from the product-list response; only its values reach the adapter, in the map's
   * iteration order.
   */
  private Map<String, Category> categories;

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(LocaleHelper.onAttach(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_product_list);
    init();
  }

  private void init() {
    storeId = getIntent().getIntExtra("store_id", 0);
    initToolbarAndCart();
    // Everything that needs the store or the fragments waits for this asynchronous request; see
    // initOnStoreLoaded.
    loadCategories();
  }

  /**
   * Runs from the Retrofit callback on the main thread. setupSearch can run before setupViewPager
   * because its listener touches the fragments only when the user types. Likewise, the pager's
   * page listener uses buttons that setupButtonsListener assigns afterwards.
   */
  private void initOnStoreLoaded() {
    setupSearch();
    setupViewPager();
    setupButtonsListener();
    initCategoryRecycler();
  }

  private void initCategoryRecycler() {
    // With no categories the recycler gets no layout manager or adapter and stays empty.
    if (categories == null || categories.isEmpty()) return;
    LinearLayoutManager layoutManager = new LinearLayoutManager(this,
            LinearLayoutManager.HORIZONTAL, false);
    categoryRecycler = findViewById(R.id.product_category_recycler);
    categoryRecycler.setLayoutManager(layoutManager);
    // The adapter gets a new list copied from the map values.
    categoryRecycler.setAdapter(new CategoryAdapter(new ArrayList<>(categories.values()), this));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Redraws the cart after returning from another screen, so changes to the shared order made
    // elsewhere are shown.
    initToolbarAndCart();
  }

  private void setupSearch() {
    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        // Filtering runs only on submit, and both tabs get the same query.
        fullListFragment.updateData(query);
        shareListFragment.updateData(query);
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        // Clearing the box passes null to both fragments to reset their filter. For any other
        // typing the method returns false, so SearchView keeps its default handling.
        if (newText.isEmpty()) {
          fullListFragment.updateData(null);
          shareListFragment.updateData(null);
          return true;
        }
        return false;
      }
    });
  }


  /**
   * Called on every cart change, not just once, so it looks up the views again and reassigns
   * search and both click listeners each time; setOnClickListener replaces the previous listener.
   */
  private void initToolbarAndCart() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    search = toolbar.findViewById(R.id.search);
    bottomCartButton = findViewById(R.id.cart_bottom_button);
    toolbar.setNavigationIcon(R.drawable.ic_new_back);
    toolbar.setNavigationOnClickListener(v -> finish());
    ImageButton cartButton = toolbar.findViewById(R.id.cart_image_button);
    TextView cartCount = toolbar.findViewById(R.id.cart_products_count);
    // A null list and an empty list both count as an empty cart. The toolbar cart is made
    // INVISIBLE and keeps its space, while the bottom button is GONE.
    if (OrderFromStore.ORDER.getProductList() == null || OrderFromStore.ORDER.getProductList().isEmpty()) {
      cartButton.setVisibility(View.INVISIBLE);
      cartCount.setVisibility(View.INVISIBLE);
      bottomCartButton.setVisibility(View.GONE);
    } else {
      bottomCartButton.setVisibility(View.VISIBLE);
      bottomCartButton.setText("Заказ "
              + OrderFromStore.ORDER.getCountString()
              + " за " + OrderFromStore.ORDER.getTotalPrice() + " руб");
      cartButton.setVisibility(View.VISIBLE);
      cartCount.setVisibility(View.VISIBLE);
      // The badge counts entries in the product list, whereas the bottom button text uses
      // getCountString and getTotalPrice from the order.
      cartCount.setText(String.valueOf(OrderFromStore.ORDER.getProductList().size()));
    }
    bottomCartButton.setOnClickListener(v -> startActivity(new Intent(ProductListActivity.this, CartActivity.class)));
    cartButton.setOnClickListener(v -> startActivity(new Intent(ProductListActivity.this, CartActivity.class)));
  }

  private void setupViewPager() {
    viewPager = findViewById(R.id.pager);
    ProductsViewPagerAdapter adapter = new ProductsViewPagerAdapter(getSupportFragmentManager());
    // Index 0 is the full list and index 1 the shared list; these indices must match the
    // setCurrentItem calls in setupButtonsListener and the position check in onPageSelected.
    fullListFragment = ProductFragment.newInstance(0, store);
    shareListFragment = ProductFragment.newInstance(1, store);
    adapter.addFragment(fullListFragment, getString(R.string.product_full_list));
    adapter.addFragment(shareListFragment, getString(R.string.product_share));
    viewPager.setAdapter(adapter);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // Keeps the tab buttons in step with swipes as well as with clicks.
        if (position == 0) {
          swapButtonStyle(fullListButton, shareListButton);
        } else {
          swapButtonStyle(shareListButton, fullListButton);
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });
  }

  private void setupButtonsListener() {
    // The buttons act as tabs: each click moves the pager and restyles the buttons at once, and
    // the page listener then applies the same style again.
    fullListButton = findViewById(R.id.btn_full_list);
    shareListButton = findViewById(R.id.btn_share);
    fullListButton.setOnClickListener(v -> {
      viewPager.setCurrentItem(0);
      swapButtonStyle(fullListButton, shareListButton);
    });
    shareListButton.setOnClickListener(v -> {
      viewPager.setCurrentItem(1);
      swapButtonStyle(shareListButton, fullListButton);
    });
  }

  /**
   * Both buttons are set on every call, so the pair cannot end up with two active styles; the
   * active one gets the accent background with primary-colour text, and the other gets the white
   * background with accent text.
   */
  private void swapButtonStyle(Button activeButton, Button inactiveButton) {
    // Make active button
    activeButton.setBackgroundResource(R.drawable.button_circle_background_color_accent);
    activeButton.setTextColor(getResources().getColor(R.color.colorPrimary));
    // Make inactive button
    inactiveButton.setBackgroundResource(R.drawable.button_circle_background_color_white);
    inactiveButton.setTextColor(getResources().getColor(R.color.colorAccent));
  }

  @Override
  public boolean onSupportNavigateUp() {
    // Toolbar up navigation behaves like the back key.
    onBackPressed();
    return true;
  }

  @Override
  public void onListFragmentInteraction() {
    initToolbarAndCart();
  }

  @Override
  public void clearCart() {
    initToolbarAndCart();
  }

  /**
   * Fetches the store by id; on success it chains into loadCategories, whose response then
   * replaces store.
   */
  private void loadStore() {
    Call<Store> call = Network.API.getStoreById(storeId);
    call.enqueue(new Callback<Store>() {
      @Override
      public void onResponse(Call<Store> call, Response<Store> response) {
        // A successful status with an empty body is treated as a load error.
        if (response.isSuccessful() && response.body() != null) {
          store = response.body();
          loadCategories();
        } else {
          Toast.makeText(ProductListActivity.this, "Ошибка во время загрузки!", Toast.LENGTH_LONG).show();
        }
      }

      @Override
      public void onFailure(Call<Store> call, Throwable t) {
        Toast.makeText(ProductListActivity.this, getString(R.string.internet_error), Toast.LENGTH_LONG).show();
        FirebaseCrashlytics.getInstance().recordException(t);
      }
    });
  }

  /**
   * Fetches the store together with its products and categories. The response is kept as store and
   * categories, and then the UI that depends on them is built.
   */
  private void loadCategories() {
    Call<Store> call = Network.API.getProductList(storeId, new HashMap<String, String>());
    call.enqueue(new Callback<Store>() {
      @Override
      public void onResponse(Call<Store> call, Response<Store> response) {
        if (response.isSuccessful() && response.body() != null) {
          store = response.body();
          categories = response.body().getProductCategories();
          store.setProductList(response.body().getProductList());
          // Here `this` is the anonymous Callback, so the logged class is the callback's class,
          // not the activity's.
          Logger.e(this.getClass() + ": здесь происходит получение товаров");
          initOnStoreLoaded();
        } else {
          Toast.makeText(ProductListActivity.this, "Ошибка во время загрузки!", Toast.LENGTH_LONG).show();
        }
      }

      @Override
      public void onFailure(Call<Store> call, Throwable t) {
        // On failure the exception is recorded with Crashlytics and no toast is shown;
        // initOnStoreLoaded is not reached, so the pager and lists are never set up.
        FirebaseCrashlytics.getInstance().recordException(t);
      }

    });
  }

  /**
   * Applies the chosen category position to both tabs. The fragments exist only after the product
   * list has loaded, so this must not be called earlier.
   */
  public void onCategoryChoose(int position) {
    fullListFragment.setFilterCategory(position);
    shareListFragment.setFilterCategory(position);
  }
}
