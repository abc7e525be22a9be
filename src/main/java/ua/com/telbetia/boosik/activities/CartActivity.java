/*
 * Shows the products of the shared OrderFromStore.ORDER as a list with the store name and total
 * price, and leads on to OrderDeliveryActivity. The list holds one entry per product id, built by
 * getUniqueOrderProductItemsList, while the title and total are read from the full order. When the
 * adapter reports an item click, initViews runs again to refresh those texts.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.adapters.CartProductsAdapter;
import ua.com.telbetia.boosik.models.OrderFromStore;
import ua.com.telbetia.boosik.models.pojo.Product;
import ua.com.telbetia.boosik.utils.LocaleHelper;

public class CartActivity extends AppCompatActivity implements CartProductsAdapter.OnItemClickListener {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        setupToolbar();
        setupRecycler();
        initViews();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.cart_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_new_back);
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void setupRecycler() {
        RecyclerView productsRecycler = findViewById(R.id.cart_products_recycler);
        productsRecycler.setLayoutManager(new LinearLayoutManager(this));

        List<Product> productList = getUniqueOrderProductItemsList();
        CartProductsAdapter adapter = new CartProductsAdapter(productList);
        productsRecycler.setAdapter(adapter);
    }

    /**
     * Keeps the last occurrence of each product id, placed where that last occurrence appears. For
     * ids [1, 2, 1] the list becomes [1], then [1, 2], then the earlier 1 is removed and the new
     * one appended, giving [2, 1].
     */
    private List<Product> getUniqueOrderProductItemsList() {
        List<Product> productList = new ArrayList<>();
        List<Product> fullOrderProductList = OrderFromStore.ORDER.getProductList();

        for (Product product : fullOrderProductList) {
            Iterator<Product> iterator = productList.iterator();
            while (iterator.hasNext()) {
                Product productItem = iterator.next();
                try {
                    // Earlier entries with this id are removed through the iterator, which avoids
                    // a ConcurrentModificationException during the scan.
                    if (productItem.getId() == product.getId()) {
                        iterator.remove();
                    }
                } catch (Exception e) {
                    // An exception stops the scan for this product, but the product is still
                    // appended below.
                    e.printStackTrace();
                    break;
                }
            }
            productList.add(product);
        }
        return productList;
    }

    private void initViews() {
        TextView storeTitle = findViewById(R.id.store_title_text_view);
        TextView cartSum = findViewById(R.id.cart_sum_text_view);
        Button continueButton = findViewById(R.id.cart_continue_button);

        // The store name comes from the first product, so it is set only for a non-empty order;
        // otherwise the title keeps its previous text.
        if (OrderFromStore.ORDER.getProductList().size() != 0) {
            storeTitle.setText(OrderFromStore.ORDER.getProductList().get(0).getStoreName());
        }

        // The total is read from the order itself, not summed from the de-duplicated list shown
        // above.
        cartSum.setText(String.valueOf(OrderFromStore.ORDER.getTotalPrice()));

        // Emptiness is checked at click time, so items removed after the screen opened are taken
        // into account.
        continueButton.setOnClickListener(v -> {
            if (OrderFromStore.ORDER.getProductList().isEmpty()) {
                Toast.makeText(this, getString(R.string.cart_is_empty), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, OrderDeliveryActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onItemClickListener() {
        initViews();
    }
}
