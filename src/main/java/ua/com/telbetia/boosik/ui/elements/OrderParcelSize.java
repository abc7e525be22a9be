/*
 * Lets the user pick one of four parcel sizes with single-choice buttons. Picking a size
 * highlights its button and dims the rest. It also stores the size, tells an optional listener and
 * shows the size label in accent colour followed by its description. Taps reach onClick only after
 * setClickable(true), because initView registers no click listeners. setInitType drives onClick
 * directly to restore a saved size, which also notifies the listener if one is set.
 */
package ua.com.telbetia.boosik.ui.elements;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.utils.enums.OrderAddOpt;
import ua.com.telbetia.boosik.utils.enums.ParcelSizeTypes;

public class OrderParcelSize extends LinearLayout implements View.OnClickListener {

    public interface ParcelSizeChangeListener {
        void onSizeChanged(ParcelSizeTypes size);
    }

    private ParcelSizeChangeListener listener;

    private Context context;
    private AttributeSet attrs;
    private int styleAttr;
    private View view;
    private FloatingActionButton mSmallSizeFab;
    private FloatingActionButton mMiddleSizeFab;
    private FloatingActionButton mBigSizeFab;
    private FloatingActionButton mOverallSizeFab;

    /**
     * Holds the four buttons in display order for refresh, which highlights the one passed and
     * resets every other one.
     */
    private List<FloatingActionButton> fabList;

    private TextView mParcelSizeTextView;

    /**
     * Starts as small, though no button is highlighted and no text is shown until a click or
     * setInitType.
     */
    private ParcelSizeTypes sizeType = ParcelSizeTypes.small;


    Set<OrderAddOpt> optSet;

    private int nonActiveColor;
    private int pressedColor;




    public OrderParcelSize(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public OrderParcelSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        initView();
    }

    public OrderParcelSize(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        this.context = context;
        this.attrs = attrs;
        this.styleAttr = styleAttr;
        initView();
    }

    public void setListener(ParcelSizeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * For small, middle, big or overall this acts as a click on that button, listener notification
     * included. Any other value, such as non, only stores the type and leaves the buttons and text
     * as they were.
     */
    public void setInitType(ParcelSizeTypes type) {
        this.sizeType = type;
        recreateInit(type);
    }


    @Override
    public void setClickable(boolean enable) {
        if (enable) {
            mSmallSizeFab.setOnClickListener(this);
            mMiddleSizeFab.setOnClickListener(this);
            mBigSizeFab.setOnClickListener(this);
            mOverallSizeFab.setOnClickListener(this);
        }
    }

    /**
     * Inflates the layout, reads the two colour attributes with icons_new and colorAccent
     * fallbacks, then finds the buttons and the description text and lists the buttons in order.
     */
    private void initView() {
        this.view = this;
        inflate(context, R.layout.view_order_parcel_size, this);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.OrderParcelSize, styleAttr, 0);
        optSet = new HashSet<>();
        nonActiveColor = ta.getColor(R.styleable.OrderParcelSize_nonActiveColor, ContextCompat.getColor(context, R.color.icons_new));
        pressedColor = ta.getColor(R.styleable.OrderParcelSize_activeColor, ContextCompat.getColor(context, R.color.colorAccent));
        mSmallSizeFab = findViewById(R.id.small_size_fab);
        mMiddleSizeFab = findViewById(R.id.middle_size_fab);
        mBigSizeFab = findViewById(R.id.big_size_fab);
        mOverallSizeFab = findViewById(R.id.overall_size_fab);

        fabList = new ArrayList<>();

        fabList.add(mSmallSizeFab);
        fabList.add(mMiddleSizeFab);
        fabList.add(mBigSizeFab);
        fabList.add(mOverallSizeFab);

        mParcelSizeTextView = findViewById(R.id.parcel_size_text_view);

    }


    /**
     * Shows a long toast only while the stored type is non.
     */
    private void showWarning() {
        if (sizeType.equals(ParcelSizeTypes.non)) {
            Toast.makeText(context, context.getString(R.string.order_choose_size_label), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Exactly one button, the one equal to fab, ends with the accent background and a white icon;
     * the others get a white background and an icons_new tint. A button not in the list leaves all
     * four reset.
     */
    private void refresh(FloatingActionButton fab) {

        for (FloatingActionButton item : fabList) {
            if (item.equals(fab)) {
                item.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
                item.setColorFilter(ContextCompat.getColor(context, R.color.white_background_color));
            } else {
                item.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white_background_color)));
                item.setColorFilter(ContextCompat.getColor(context, R.color.icons_new));
            }
        }


    }

    /**
     * Calls onClick with the matching button, so a restored size goes through the same steps as a
     * tap. The switch has no default, so unmatched values go straight to the assignment below.
     */
    private void recreateInit(final ParcelSizeTypes type) {
        switch (type) {
            case small:
                onClick(mSmallSizeFab);
                break;
            case middle:
                onClick(mMiddleSizeFab);
                break;
            case big:
                onClick(mBigSizeFab);
                break;
            case overall:
                onClick(mOverallSizeFab);
                break;
        }
        this.sizeType = type;

    }


    /**
     * Joins size and description with one space and colours only the size part. Example: a
     * 5-character size label colours indexes 0 to 4, so the space at index 5 and the description
     * keep the default colour. The text view is also made visible, since it may have been hidden
     * before the first pick.
     */
    private void setParcelDescription(String size, String description) {


        String mainDescription = description;

        int firstWordLength = size.length();

        String s = String.format(Locale.getDefault(), "%1$s %2$s", size, mainDescription);

        Spannable spannable = new SpannableString(s);

        // Highlight the size label at the start of the text
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), 0, firstWordLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        mParcelSizeTextView.setText(spannable);
        mParcelSizeTextView.setVisibility(VISIBLE);

    }

    @Override
    public void onClick(View v) {
        // Each case highlights its button, stores the size, notifies the listener and rewrites the
        // description. showWarning runs last, so it tests the size just chosen.
        switch (v.getId()) {

            case R.id.small_size_fab:
                refresh(mSmallSizeFab);
                sizeType = ParcelSizeTypes.small;
                if (listener != null) {
                    listener.onSizeChanged(sizeType);
                }
                setParcelDescription(context.getString(R.string.order_small_size_label), context.getString(R.string.order_small_size_description_label));
                showWarning();
                break;

            case R.id.middle_size_fab:
                refresh(mMiddleSizeFab);
                sizeType = ParcelSizeTypes.middle;
                if (listener != null) {
                    listener.onSizeChanged(sizeType);
                }
                setParcelDescription(context.getString(R.string.order_middle_size_label), context.getString(R.string.order_middle_size_description_label));
                showWarning();
                break;

            case R.id.big_size_fab:
                refresh(mBigSizeFab);
                sizeType = ParcelSizeTypes.big;
                if (listener != null) {
                    listener.onSizeChanged(sizeType);
                }
                setParcelDescription(context.getString(R.string.order_big_size_label), context.getString(R.string.order_big_size_description_label));
                showWarning();
                break;

            case R.id.overall_size_fab:
                refresh(mOverallSizeFab);
                sizeType = ParcelSizeTypes.overall;
                if (listener != null) {
                    listener.onSizeChanged(sizeType);
                }
                setParcelDescription(context.getString(R.string.order_overall_size_label), context.getString(R.string.order_overall_size_description_label));
                showWarning();
                break;
            // Clicks from any other view are ignored.
            default:
                break;

        }


    }
}
