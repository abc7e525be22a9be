/*
 * A compound view that shows an integer between a minus and a plus button, stepping it by a fixed
 * amount within a lower and an upper bound. initView inflates the layout, reads the bounds and
 * step size from styled attributes, and wires the two click handlers. Each handler clamps the
 * value, switches button enabled states, notifies the registered listener and redraws the number.
 * setPrice, setDownLimit, setUpLimit and setCurrentNumber let callers reset the value and bounds
 * after construction. A listener set before the first click receives every click.
 */
package ua.com.telbetia.boosik.ui.elements;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.Price;
import ua.com.telbetia.boosik.utils.Logger;

public class IncrementPriceButton extends RelativeLayout {


    //Resource variables in xml
    private int activeColor, nonActiveColor,
            incrementNum, downLimit, upLimit, currentNumber, numberColor;


    //Views
    private ImageButton mDecrementImageButton;
    private ImageButton mIncrementImageButton;
    private TextView numberTextView;
    private TextView dimenTextView;

    private String dimenLabel = "";


    /**
     * These are kept from the constructor so initView can pass them to obtainStyledAttributes.
     * With the one-argument constructor, attrs stays null and styleAttr stays 0.
     */
    private Context context;
    private AttributeSet attrs;
    private int styleAttr;
    /**
     * Passed to the listener as the view whose value changed.
     */
    private View view;
    private Price price;

    public IncrementPriceButton(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public IncrementPriceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        initView();
    }

    public IncrementPriceButton(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        this.context = context;
        this.attrs = attrs;
        this.styleAttr = styleAttr;
        initView();
    }

    /**
     * INVISIBLE rather than GONE, so the hidden buttons still take up layout space. Their enabled
     * state is not changed.
     */
    public void hideButtons() {
        mDecrementImageButton.setVisibility(INVISIBLE);
        mIncrementImageButton.setVisibility(INVISIBLE);
    }

    /**
     * The value shown is main plus tips, and main becomes the lower bound, so the customer can
     * step back down to main but not below. For example, main 100 and tips 20 show 120 and enable
     * minus. upLimit keeps its earlier value, and price must be non-null.
     */
    public void setPrice(Price price) {
        this.price = price;
        this.currentNumber = price.getMain() + price.getTips();
        this.downLimit = price.getMain();
        numberTextView.setText(String.valueOf(currentNumber));
        if(currentNumber>downLimit){
            enableImageButton(mDecrementImageButton,activeColor);
        }
    }

    public void setDimenLabel(String label) {
        // TextUtils.isEmpty covers both null and "", so either one is shown as a single space.
        if (TextUtils.isEmpty(label)) label = " ";
        dimenLabel = label;
        dimenTextView.setText(dimenLabel);
    }

    /**
     * Also resets the shown value to the new bound, discarding the current value. Button states
     * are not updated here.
     */
    public void setDownLimit(int downLimit) {
        this.downLimit = downLimit;
        currentNumber = downLimit;
        numberTextView.setText(String.valueOf(currentNumber));
    }

    /**
     * Only the next plus click sees the new bound. The current value is neither clamped nor
     * redrawn.
     */
    public void setUpLimit(int upLimit) {
        this.upLimit = upLimit;
    }

    private void initView() {
        this.view = this;
        // Inflation must come first, because the findViewById calls below look up children that
        // only exist once the layout is attached to this view.
        inflate(context, R.layout.view_increment_button_const, this);
        Logger.e(IncrementPriceButton.class.getSimpleName()+" initView");
        Resources res = getResources();
        //default value for color
        int activeColorDefault = ContextCompat.getColor(getContext(), R.color.colorAccent);
        int nonActiveColorDefault = ContextCompat.getColor(getContext(), R.color.icons_new);
        int numberColorDefault = ContextCompat.getColor(getContext(), R.color.icons_new);
        Drawable bgDrawableDefault = ContextCompat.getDrawable(getContext(), R.drawable.increment_view_rounded_background);


        //TypedArray for  atribute's values
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.IncrementButton, styleAttr, 0);
        downLimit = mTypedArray.getInt(R.styleable.IncrementButton_initialNumber, 0);
        upLimit = mTypedArray.getInt(R.styleable.IncrementButton_finalNumber, Integer.MAX_VALUE);
        activeColor = ContextCompat.getColor(getContext(), R.color.colorAccent);
        nonActiveColor = ContextCompat.getColor(getContext(), R.color.icons_new);
        numberColor = ContextCompat.getColor(getContext(), R.color.colorAccent);
        Drawable mBgDrawable = mTypedArray.getDrawable(R.styleable.IncrementButton_bgDrawable);
        incrementNum = mTypedArray.getInt(R.styleable.IncrementButton_incrementNumber, 60);
        mTypedArray.recycle();

        //find IDs of view elements
        mDecrementImageButton = findViewById(R.id.subtract_image_button);
        mIncrementImageButton = findViewById(R.id.add_image_button);
        numberTextView = findViewById(R.id.number_counter);
        dimenTextView = findViewById(R.id.number_dimen);
        dimenTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.primaryText));

        //setup color for images imagebutton
        mDecrementImageButton.setColorFilter(nonActiveColor);
        mIncrementImageButton.setColorFilter(activeColor);

        // set different properties for amount textView

        currentNumber = downLimit;
        numberTextView.setText(String.valueOf(currentNumber));
        numberTextView.setTextColor(numberColor);


        //decrement starts disabled, increment enabled
        blockImageButton(mDecrementImageButton, nonActiveColor);
        enableImageButton(mIncrementImageButton, activeColor);


        //click listeners for functional buttons
        mDecrementImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: value 130, step 60 and downLimit 100 give 70, which is clamped to 100,
                // and minus is blocked. Plus is re-enabled in both branches, since a step down
                // always leaves room to go up again.
                currentNumber = currentNumber - incrementNum;
                if (currentNumber <= downLimit) {
                    currentNumber = downLimit;
                    blockImageButton(mDecrementImageButton, nonActiveColor);
                    enableImageButton(mIncrementImageButton, activeColor);
                } else {
                    enableImageButton(mDecrementImageButton, activeColor);
                    enableImageButton(mIncrementImageButton, activeColor);
                }
                // The listener gets the clamped value before the text is redrawn. It fires even
                // when clamping leaves the value unchanged, for instance when setCurrentNumber
                // left minus enabled at the bound.
                if (onValueChangeListener != null) {
                    onValueChangeListener.onValueChange(IncrementPriceButton.this.view, currentNumber);
                }
                numberTextView.setText(String.valueOf(currentNumber));
            }
        });

        mIncrementImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: value 100, step 60 and upLimit 130 give 160, which is clamped to 130,
                // and plus is blocked. Minus is enabled in both branches.
                currentNumber = currentNumber + incrementNum;
                if (currentNumber >= upLimit) {
                    currentNumber = upLimit;
                    blockImageButton(mIncrementImageButton, nonActiveColor);
                    enableImageButton(mDecrementImageButton, activeColor);
                } else {
                    enableImageButton(mDecrementImageButton, activeColor);
                    enableImageButton(mIncrementImageButton, activeColor);
                }
                if (onValueChangeListener != null) {
                    onValueChangeListener.onValueChange(IncrementPriceButton.this.view, currentNumber);
                }
                numberTextView.setText(String.valueOf(currentNumber));
            }
        });
    }


    /**
     * Called once per click on either button with the clamped value. setPrice, setDownLimit and
     * setCurrentNumber do not call it.
     */
    public interface OnValueChangeListener {
        void onValueChange(View view, int currentNumber);
    }

    /**
     * Callback method to be invoked when the current view value is changed.
     */
    private OnValueChangeListener onValueChangeListener;

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    public int getCurrentNumber() {
        return currentNumber;
    }

    /**
     * Shows the given value without clamping it. At most one button is switched on per call: minus
     * if the value exceeds downLimit, or else plus if it is below upLimit. Nothing is disabled,
     * and the listener is not called.
     */
    public void setCurrentNumber(int currentNumber) {
        this.currentNumber = currentNumber;
        if (currentNumber > downLimit) {
            enableImageButton(mDecrementImageButton, activeColor);
        } else if (currentNumber < upLimit) {
            enableImageButton(mIncrementImageButton, activeColor);
        }
        numberTextView.setText(String.valueOf(currentNumber));
    }

    /**
     * This method disable image button which pass in parameter.
     */
    private void blockImageButton(ImageButton imageButton, int color) {
        // Only the enabled state changes. The tint set in initView stays as it was.
        imageButton.setEnabled(false);
    }


    /**
     * Blocks both buttons but leaves the number shown. A later setPrice or setCurrentNumber can
     * enable one of them again.
     */
    public void disableButtons() {
        blockImageButton(mDecrementImageButton, nonActiveColor);
        blockImageButton(mIncrementImageButton, nonActiveColor);
    }

    /**
     * This method enable image button which pass in parameter.
     */
    private void enableImageButton(ImageButton imageButton, int color) {
        // Only the enabled state changes. The color argument does not alter the tint.
        imageButton.setEnabled(true);
    }

    /**
     * Tints the image button and makes it non-clickable.
     */
    private void disableImageButton(ImageButton imageButton, int color) {
        // This keeps the enabled state as it is and changes clickability and tint instead.
        imageButton.setColorFilter(color);
        imageButton.setClickable(false);
    }
}
