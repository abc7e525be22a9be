/*
 * Shows one product from a store, both passed as serializable extras, and lets the user change how
 * many of it sit in the shared cart singleton OrderFromStore.ORDER. The plus and minus buttons add
 * or remove single entries, and option picks update the cart's options total. Each of these
 * changes refreshes the count label and the bottom cart button. Adding a product from a store
 * other than the one already in the cart opens a dialog instead, and its listener callback
 * clearCart refreshes the views.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.OptionAdapter;
import ua.com.telbetia.boosik.fragments.dialog.ChangeStoreFragment;
import ua.com.telbetia.boosik.models.OrderFromStore;
import ua.com.telbetia.boosik.models.pojo.Product;
import ua.com.telbetia.boosik.models.pojo.ProductOption;
import ua.com.telbetia.boosik.models.pojo.Store;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.PicassoTrustAll;

public class ProductInfoActivity extends AppCompatActivity implements View.OnClickListener, ChangeStoreFragment.OnChangeStoreListener {

    private Product product;
    private Store store;

    private ImageButton productDeleteBtn;
    private ImageButton productAddBtn;
    private List<ProductOption> productOptions = new ArrayList<>();
    private RecyclerView optionRecyclerView;
    private OptionAdapter optionAdapter;
    private TextView productCount;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_info);

        // Both extras are required, since setupToolbar, initViews and onClick use them directly.
        product = (Product) getIntent().getSerializableExtra("product");
        store = (Store) getIntent().getSerializableExtra("store");

        setupToolbar();
        initViews();

    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.product_info_toolbar);

        TextView title = toolbar.findViewById(R.id.toolbar_title_text_view);
        title.setText(product.getStoreName());
        toolbar.setNavigationIcon(R.drawable.ic_new_back);
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void initViews() {
        ImageView productImage = findViewById(R.id.product_info_image_view);
        TextView productTitle = findViewById(R.id.product_title_text_view);
        TextView productDescription = findViewById(R.id.product_description_text_view);
        TextView productPrice = findViewById(R.id.product_price_text_view);

        optionRecyclerView = findViewById(R.id.option_list);
        optionRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        productDeleteBtn =  findViewById(R.id.btn_count_minus);
        productAddBtn =  findViewById(R.id.btn_count_plus);
        productCount = findViewById(R.id.product_count);

        Logger.e(String.valueOf(product.getProductOptions()));
        List<ProductOption> options = product.getProductOptions();
        // Null options leave an empty list, so the adapter always receives a non-null list.
        if (options != null) {
            this.productOptions.addAll(options);
        } else {
            this.productOptions = new ArrayList<>();
        }
        productDeleteBtn.setOnClickListener(this);
        productAddBtn.setOnClickListener(this);
        PicassoTrustAll.getInstance(this).load(product.getImageURL()).error(R.drawable.product_image).into(productImage);
        productTitle.setText(product.getName());
        productDescription.setText(product.getCategories());
        productPrice.setText(String.valueOf(product.getFinalCost()));
        productCount.setText(getProductCount(product));

            // shared (discounted) products show the share cost
            if (product.getIsShare() == 1 || product.getIsShareOpen() == 1) {
                productPrice.setText(String.valueOf(product.getShareCost()));
            }


        // Each option change updates the options total in the cart and redraws the cart button.
        optionAdapter = new OptionAdapter(productOptions, (optionTitle, optionsPrice) -> {
            OrderFromStore.ORDER.updateTotalOptionsPrice(optionsPrice);
            initCart();
        });
        optionRecyclerView.setAdapter(optionAdapter);

        initCart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_count_minus:
                OrderFromStore.ORDER.removeProduct(product);
                productCount.setText(getProductCount(product));
                // The minus icon turns grey once the count reaches "0".
                if (getProductCount(product).equals("0")) {
                    productDeleteBtn.setImageDrawable(getDrawable(R.drawable.ic_minus_gray));
                }
                break;
            case R.id.btn_count_plus:

                if (store.getIsOpen() == 1) {
                    // The cart holds products from one store only, judged by the first entry's
                    // store id; an empty cart accepts any store.
                    if (OrderFromStore.ORDER.getProductList().size() == 0 || OrderFromStore.ORDER.getProductList().get(0).getStoreId() == product.getStoreId()) {
                        OrderFromStore.ORDER.addProduct(product);
                        OrderFromStore.ORDER.setStore(store);
                        productDeleteBtn.setImageDrawable(getDrawable(R.drawable.ic_minus_colored));
                    } else {
                        // A product from a different store is not added; the dialog is shown
                        // instead and the minus icon turns grey.
                        ChangeStoreFragment beginDialog = new ChangeStoreFragment();
                        beginDialog.show(getFragmentManager(), "atr");
                        productDeleteBtn.setImageDrawable(getDrawable(R.drawable.ic_minus_gray));
                    }

                    productCount.setText(getProductCount(product));
                } else {
                    // A closed store, where isOpen is not 1, adds nothing and only shows a toast.
                    Toast.makeText(this, "Магазин закрыт", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        initCart();
    }

    /**
     * Counts the cart entries whose id and store id both match. Each entry is one piece, or 0.1 kg
     * when the unit is "kg". For example, three entries give "0.3 кг" for a kg product and "3 шт"
     * otherwise.
     */
    private String getProductCount(Product product) {
        List<Product> temp = OrderFromStore.ORDER.getProductList();

        int count = 0;

        for (Product currentProduct : temp) {
            if (currentProduct.getId() == product.getId() && currentProduct.getStoreId() == product.getStoreId()) {
                count++;
            }
        }

        if (temp.isEmpty() || count == 0) return "0";


        if (product.getUnit().equals("kg")) {
            return roundedDouble(count * 0.1, 1) + " кг";
        }
        return count + " шт";
    }

    private String roundedDouble(double value, int place) {
        // new BigDecimal(double) keeps binary error, such as 0.30000000000000004 for 3 * 0.1.
        // Scaling to one place with half-up rounding turns it into "0.3".
        return new BigDecimal(value).setScale(place, BigDecimal.ROUND_HALF_UP).toString();
    }

    @Override
    public void clearCart() {
        // Called back by the change-store dialog; it recounts this product against the current
        // cart and redraws the cart button.
        productCount.setText(getProductCount(product));
        initCart();
    }

    private void initCart() {
        Button cartButton = findViewById(R.id.cart_bottom_button);
        // The button is hidden while the cart is empty; otherwise it shows the count and total
        // taken from the cart singleton. Each call replaces the click listener with a new one.
        if (OrderFromStore.ORDER.getProductList() == null || OrderFromStore.ORDER.getProductList().isEmpty()) {
            cartButton.setVisibility(View.GONE);
        } else {
            cartButton.setVisibility(View.VISIBLE);
            cartButton.setText("Заказ " + OrderFromStore.ORDER.getCountString() + " за " + OrderFromStore.ORDER.getTotalPrice() + " руб");
        }
        cartButton.setOnClickListener(v -> startActivity(new Intent(ProductInfoActivity.this, CartActivity.class)));
    }


}
