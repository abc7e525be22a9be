/*
 * Binds an order to a summary view. setOrder stores the order and, when it is non-null, fills in
 * the price labels, the order number and the price stepper. setupPrice derives a full price and a
 * shown price, hands the stepper a Price built from the delivery parts, and blocks the stepper for
 * some order categories. When the customer steps the price, the listener registered in initView
 * records a change flag and the new extra amount. Callers read these through isChangedPrice and
 * getNewAdditionalPrice and reset them with the setters.
 */
package ua.com.telbetia.boosik.ui.elements;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.OrderControlFragment;
import ua.com.telbetia.boosik.models.Price;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.OrderNewModel;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.models.pojo.ProductOptionRequest;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.OrderCategories;
import ua.com.telbetia.boosik.utils.enums.ParcelSizeTypes;

/**
 * Order summary showing the order id, the undiscounted and actual prices, and the price stepper
 * with which the customer raises the tip.
 */
public class OrderInfoView extends LinearLayout {

    private View view;
    private ConstraintLayout infoLinearLayout;
    private ImageView infoImageView;
    private IncrementPriceButton incrementPriceButton;
    private TextView mPriceTextView,mDiscountTextView, mNumberTextView;

    private ViewBehaviour viewBehaviour;
    private OrderPojo currentOrder;


    /**
     * Set by the stepper listener and never cleared inside this class. Callers reset it through
     * setChangedPrice.
     */
    private boolean changedPrice;
    private int newAdditionalPrice;

    /**
     * Assigned in setupPrice. The stepper listener dereferences it, so setupPrice must run before
     * the first click.
     */
    private OrderPojo.DeliveryPrice deliveryPrice;
    private Price mOrderPrice;

    private User authUserData;
    private BoosikSP boosikSP;

    private Context context;
    private AttributeSet attrs;
    private int styleAttr;

    public OrderInfoView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public OrderInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        initView();
    }

    public OrderInfoView(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        this.context = context;
        this.attrs = attrs;
        this.styleAttr = styleAttr;
        initView();
    }


    public void setOrder(OrderPojo order) {
        this.currentOrder = order;
        // A null order is stored, but the labels and stepper are left untouched.
        if(order!=null) {
            manageOptionsViews(order);
            setupPrice(order);
            setupNumber(order);
        }
    }

    public void setViewBehaviour(ViewBehaviour behaviour) {
        this.viewBehaviour = behaviour;
    }

    private void initView() {
        this.view = this;
        inflate(context, R.layout.view_order_info, this);

        mPriceTextView = findViewById(R.id.order_info_price_text_view);
        mDiscountTextView =findViewById(R.id.order_info_discount_text_view);
        mNumberTextView = findViewById(R.id.order_info_number_text_view);

        infoLinearLayout = findViewById(R.id.order_info_linear_layout);
        infoLinearLayout.setOnClickListener(v -> {
            if (viewBehaviour == null || currentOrder == null) {
                Logger.e("viewBehaviour==null && currentOrder==null");
            }
        });

        infoImageView =findViewById(R.id.info_image_view);
        infoImageView.setOnClickListener(v -> {
            // Forwards the tap only when both a behaviour and an order are present; otherwise it
            // only logs.
            if (viewBehaviour != null && currentOrder != null) {
                viewBehaviour.onOpenDetailedInfo(currentOrder);
            } else Logger.e("viewBehaviour==null && currentOrder==null");
        });

        incrementPriceButton =findViewById(R.id.order_increment_price_button);
        incrementPriceButton.setOnValueChangeListener((v, number) -> {
            changedPrice = true;
            // The stepper value minus the delivery real and addition parts. For example, stepper
            // value 160 with real 100 and addition 20 gives 40.
            newAdditionalPrice = number - deliveryPrice.getReal() - deliveryPrice.getAddition();
        });
    }
    private void setupPrice(OrderPojo mOrder){
        try {
            // A NullPointerException while reading the stored user is logged and swallowed, and
            // pricing continues.
            authUserData = BoosikSP.getInstance(getContext().getApplicationContext()).getUserData();
        } catch (NullPointerException e) {
            Logger.e("null user");
            e.printStackTrace();
        }
        if(mOrder.getDeliveryPrice()!=null){
            float realPrice, price;
            // The full price is delivery real plus addition, plus the computed product sum for
            // orders flagged with a non-empty product list.
            realPrice = mOrder.getDeliveryPrice().getReal()
                    +mOrder.getDeliveryPrice().getAddition();
            if(mOrder.isHasProduct()
                    && mOrder.getProductList()!=null
                    && !mOrder.getProductList().isEmpty()){
                realPrice += productOrderSum(mOrder);
            }
            // The shown price uses the order's own productsPrice instead. For example, real 50,
            // addition 10, computed products 40 and productsPrice 30 give a full price of 100 and
            // a shown price of 90, so 100 appears struck through.
            price = (float) (mOrder.getDeliveryPrice().getReal()
                    +mOrder.getDeliveryPrice().getAddition()
                    +mOrder.getProductsPrice()
            );
            // String.format uses the default locale here, so the decimal separator follows the
            // device settings.
            String real = String.format("%.2f", realPrice);
            mDiscountTextView.setText(String.format("%.2f", price));
            // The full price is written only when it exceeds the shown price; otherwise
            // mPriceTextView keeps its previous text. Once added, the strike-through flag is never
            // removed.
            if(realPrice>price) {
                mPriceTextView.setPaintFlags(mPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                mPriceTextView.setText(real);
            }
            // Read from currentOrder, which setOrder set to the same object passed in as mOrder.
            deliveryPrice = currentOrder.getDeliveryPrice();
            mOrderPrice = new Price();

            if(deliveryPrice !=null) {
                // Real is passed as the first constructor argument and addition as the second, and
                // they are also set as kmPart and tips. setPrice then uses getMain() as the
                // stepper's lower bound.
                mOrderPrice = new Price(deliveryPrice.getReal(),deliveryPrice.getAddition());
                mOrderPrice.setKmPart(deliveryPrice.getReal());
                mOrderPrice.setTips(deliveryPrice.getAddition());
            }
            Logger.e(this.getClass().getSimpleName()+" setupPrice "
                    + " real " + deliveryPrice.getReal()+" addition " +deliveryPrice.getAddition());
            if (mOrderPrice.getMain() > 0) {
                incrementPriceButton.setPrice(mOrderPrice);
            } else {
                Logger.e(OrderInfoView.class.getSimpleName() + " initView mOrderPrice.getMain() <= 0");
            }
            incrementPriceButton.setPrice(mOrderPrice);

            // valueOf is case-sensitive, and a null or unknown category keeps the default sending.
            // That category reaches the default branch, so the stepper stays active.
            OrderCategories type = OrderCategories.sending;
            try {
                type = OrderCategories.valueOf(currentOrder.getCategory());
            } catch (IllegalArgumentException e) {
                Logger.e(OrderControlFragment.class.getSimpleName() + "  unknown order category");
            } catch (NullPointerException e) {
                Logger.e(OrderControlFragment.class.getSimpleName() + "  null order category");
            }
            // For receiving, delivery and completed orders both stepper buttons are blocked, so
            // the amount can no longer be changed from this view.
            switch (type) {
                case receiving:
                case delivery:
                case completed:
                    incrementPriceButton.disableButtons();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each item adds cost times count plus its options (price times count each). Items with unit
     * "kg" are counted in entries of 0.1 kg, each at its cost; for example, cost 2 and count 1.5 give 30.
     * Both the unit and the option list must be non-null.
     */
    private float productOrderSum(OrderPojo order) {
        // Accumulated as a double and narrowed to float once, on return.
        double sum = 0;
        for (OrderNewModel.ParcelDescription description : order.getProductList()) {
            double optionsSum = 0.0;
            for (ProductOptionRequest option : description.getProductOptions()) {
                optionsSum += (option.getPrice() * option.getCount());
            }
            // The comparison is case-sensitive, so a unit of "KG" falls into the plain cost times
            // count branch.
            if (description.getUnit().equals("kg")) {
                sum = sum + ((description.getCost() * (description.getCount() * 10.0)) + optionsSum);
            } else {
                sum = sum + ((description.getCost() * description.getCount()) + optionsSum);
            }
        }
        return (float) sum;
    }

    private void setupNumber(OrderPojo mOrder){
        // When the id is null, the previously shown number stays.
        if(mOrder.getId()!=null){
            mNumberTextView.setText(mOrder.getId());
        }
    }

    private void manageOptionsViews(OrderPojo order) {
        // A parcel size that is not a ParcelSizeTypes constant name makes valueOf throw
        // IllegalArgumentException. That exception leaves setOrder before any price or number is
        // filled in.
        if (order.getParcelSize() != null) {
            ParcelSizeTypes sizeType = ParcelSizeTypes.valueOf(order.getParcelSize());
            sizeType.ordinal();
            order.getParcelRequirements();
        }
    }

    public interface ViewBehaviour {
        void onOpenDetailedInfo(OrderPojo order);
    }


    /**
     * True after any stepper click since the last setChangedPrice(false).
     */
    public boolean isChangedPrice() {
        return changedPrice;
    }

    public void setChangedPrice(boolean changedPrice) {
        this.changedPrice = changedPrice;
    }

    public int getNewAdditionalPrice() {
        return newAdditionalPrice;
    }

    public void setNewAdditionalPrice(int newAdditionalPrice) {
        this.newAdditionalPrice = newAdditionalPrice;
    }
}
