/*
 * Implements a numeric stepper: a label between a minus and a plus button that move the value by a
 * fixed step within the range initialNumber to finalNumber. initView reads the styleable
 * attributes for range, step, colors, background and unit label, then wires the two buttons. Every
 * change goes through setNumber, which clamps the value and enables or disables each button. The
 * two-argument form of setNumber also notifies the click and value-change listeners. lastNumber
 * and currentNumber are kept as a pair, so listeners receive both the old and the new value.
 */
package ua.com.telbetia.boosik.ui.elements;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ua.com.telbetia.boosik.R;

public class IncrementButton extends RelativeLayout {

    /**
     * Holds the clamped value that is shown; lastNumber holds the value from before the latest
     * setNumber and is used for change detection.
     */
    private int currentNumber;
    private int lastNumber;
    /**
     * The step for each button press: 60 unless the incrementNumber attribute sets another value.
     */
    private int incrementNum;
    private OnClickListener mListener;
    private OnValueChangeListener mOnValueChangeListener;
    private ImageButton mDecrementImageButton;
    private ImageButton mIncrementImageButton;
    private TextView numberTextView;
    /**
     * Tints for a usable button and for a button at its limit.
     */
    private int activeColor;
    private int nonActiveColor;
    /**
     * Inclusive bounds; finalNumber defaults to Integer.MAX_VALUE, which leaves the upper side
     * open.
     */
    private int initialNumber;
    private int finalNumber;
    private Application app;
    private String observableStr;
    private String dimenLabel;
    private TextView dimenTextView;
    private View view;
    private Context context;
    private AttributeSet attrs;
    private int styleAttr;

    public IncrementButton(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public IncrementButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        initView();

    }

    public IncrementButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.attrs = attrs;
        this.styleAttr = defStyleAttr;
        initView();

    }

    /**
     * The layout must be inflated before the button and label lookups, and the TypedArray is fully
     * read before recycle at the end. With the null attrs from the one-argument constructor, every
     * attribute falls back to its default.
     */
    private void initView() {
        view = this;
        inflate(context, R.layout.view_increment_button, this);
        Resources resources = context.getResources();
        int basicColor = resources.getColor(R.color.colorPrimary);
        int basicDisabledColor = resources.getColor(R.color.divider);
        resources.getColor(R.color.icons);
        Drawable basicDrawable = resources.getDrawable(R.drawable.increment_view_rounded_background);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IncrementButton, styleAttr, 0);

        initialNumber = a.getInt(R.styleable.IncrementButton_initialNumber, 0);
        finalNumber = a.getInt(R.styleable.IncrementButton_finalNumber, Integer.MAX_VALUE);
        a.getDimension(R.styleable.IncrementButton_textSize, 16f);
        int backgroundTextColor = a.getColor(R.styleable.IncrementButton_bgColor, basicColor);
        int dimenColor = a.getColor(R.styleable.IncrementButton_dimenColor, basicDisabledColor);
        int labelColor = a.getColor(R.styleable.IncrementButton_labelColor, basicDisabledColor);
        nonActiveColor = a.getColor(R.styleable.IncrementButton_passiveColor, basicDisabledColor);
        activeColor = a.getColor(R.styleable.IncrementButton_activeColor, basicColor);
        Drawable drawable = a.getDrawable(R.styleable.IncrementButton_bgDrawable);
        observableStr = a.getString(R.styleable.IncrementButton_observable);
        incrementNum = a.getInt(R.styleable.IncrementButton_incrementNumber, 60);
        dimenLabel = a.getString(R.styleable.IncrementButton_dimenLabel);
        app = (Application) context.getApplicationContext();


        mDecrementImageButton = findViewById(R.id.subtract_image_button);
        mIncrementImageButton = findViewById(R.id.add_image_button);
        LinearLayout incrementLayout = findViewById(R.id.increment_layout);
        LinearLayout decrementLayout = findViewById(R.id.decrement_layout);
        numberTextView = findViewById(R.id.number_counter);
        dimenTextView = findViewById(R.id.number_dimen);
        LinearLayout linearLayout = findViewById(R.id.layout);

        numberTextView.setTextColor(labelColor);
        mDecrementImageButton.setColorFilter(basicDisabledColor);
        mIncrementImageButton.setColorFilter(basicDisabledColor);

        dimenTextView.setTextColor(dimenColor);
        if (dimenLabel != null) {
            dimenTextView.setText(dimenLabel);
        } else {
            dimenTextView.setVisibility(GONE);
        }

        // Without a bgDrawable attribute, the rounded background resource is used. It is then
        // recoloured with bgColor in SRC mode, so the filter color replaces the drawable's own
        // pixels.
        if (drawable == null) {
            drawable = basicDrawable;
        }
        drawable.setColorFilter(new PorterDuffColorFilter(backgroundTextColor, PorterDuff.Mode.SRC));
        // setBackground is used on newer API levels and the older setBackgroundDrawable otherwise.
        if (Build.VERSION.SDK_INT > 16) {
            linearLayout.setBackground(drawable);
        } else {
            linearLayout.setBackgroundDrawable(drawable);
        }


        numberTextView.setText(String.valueOf(initialNumber));
        currentNumber = initialNumber;
        lastNumber = currentNumber;

        mDecrementImageButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the value back from the label, steps it down and lets setNumber
                        // clamp. For example, with range 0 to 180, step 60 and 30 shown, 30 minus
                        // 60 gives -30, which is clamped to 0 and disables the button.
                        int currentValue = Integer.valueOf(numberTextView.getText().toString());
                        setNumber(String.valueOf(currentValue - incrementNum), true);
                        disableButton(mDecrementImageButton, mIncrementImageButton, initialNumber);

                    }
                }
        );

        mIncrementImageButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With range 0 to 180, step 60 and 120 shown, the result 180 reaches
                        // finalNumber. The plus button becomes passive and unclickable, while the
                        // minus button stays active.
                        int currentValue = Integer.valueOf(numberTextView.getText().toString());
                        setNumber(String.valueOf(currentValue + incrementNum), true);
                        disableButton(mIncrementImageButton, mDecrementImageButton, finalNumber);
                    }
                }
        );

        // Sets only the starting tint and leaves clickability as inflated. A press at a limit is
        // clamped by setNumber without firing a value change.
        if (currentNumber <= initialNumber) {
            mDecrementImageButton.setColorFilter(nonActiveColor);
            mIncrementImageButton.setColorFilter(activeColor);
        }
        else if (currentNumber >= finalNumber) {
            mIncrementImageButton.setColorFilter(nonActiveColor);
            mDecrementImageButton.setColorFilter(activeColor);

        }
        a.recycle();
    }

    /**
     * The direction of the limmit comparison depends on which button was pressed. The opposite
     * button is retinted active in both branches.
     */
    private void disableButton(ImageButton activeImgB, ImageButton nonActiveImgB, int limmit) {
        // the decrement button reaches its limit at the minimum, the increment button at the maximum
        boolean limitReached = activeImgB == mDecrementImageButton
                ? currentNumber <= limmit
                : currentNumber >= limmit;
        if (limitReached) {
            activeImgB.setColorFilter(nonActiveColor);
            activeImgB.setClickable(false);

            nonActiveImgB.setColorFilter(activeColor);
        } else {
            activeImgB.setColorFilter(activeColor);
            activeImgB.setClickable(true);

            nonActiveImgB.setColorFilter(activeColor);
        }
    }

    private void enableButton(ImageButton imageButton) {
        imageButton.setColorFilter(activeColor);
        imageButton.setClickable(true);
    }

    private void disableButton(ImageButton imageButton) {
        imageButton.setColorFilter(nonActiveColor);
        imageButton.setClickable(false);
    }

    public int getInitialNumber() {
        return initialNumber;
    }

    /**
     * The click listener fires on every notified press, while the value-change listener fires only
     * when the clamped value differs from the previous one.
     */
    private void callListener(View v) {
        if (mListener != null) {
            mListener.onClick(v);
        }
        if (mOnValueChangeListener != null && lastNumber != currentNumber) {
            mOnValueChangeListener.onValueChange(this, lastNumber, currentNumber);
        }
    }


    /**
     * Reports the stored value, not the label text.
     */
    public String getNumberText() {
        return String.valueOf(currentNumber);
    }

    public int getNumber() {
        return currentNumber;
    }

    /**
     * lastNumber is updated first so listeners can compare old and new values. Non-numeric text
     * makes Integer.parseInt throw before currentNumber changes. The value is clamped to
     * finalNumber first and to initialNumber second, so if initialNumber exceeds finalNumber, the
     * lower bound wins.
     */
    public void setNumber(String numberStr) {
        lastNumber = currentNumber;
        currentNumber = Integer.parseInt(numberStr);

        if (currentNumber >= finalNumber) {
            disableButton(mIncrementImageButton);
            currentNumber = finalNumber;
        } else enableButton(mIncrementImageButton);

        if (currentNumber <= initialNumber) {
            disableButton(mDecrementImageButton);
            currentNumber = initialNumber;
        } else enableButton(mDecrementImageButton);
        numberTextView.setText(String.valueOf(currentNumber));
    }

    /**
     * Only this form, called with true, notifies listeners; the one-argument form changes the
     * value silently.
     */
    public void setNumber(String numberStr, boolean callListener) {
        setNumber(numberStr);
        if (callListener) {
            callListener(this);
        }

    }

    /**
     * Takes this class's own OnClickListener type, so it overloads View's click listener setter
     * rather than replacing it. The listener is called from callListener after button presses.
     */
    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mOnValueChangeListener = listener;
    }

    /**
     * Only stores the new bounds; the shown value and the button tints are not re-clamped until
     * the next setNumber call or press. Both arguments are unboxed, so null would throw.
     */
    public void setRange(Integer initialNumberInt, Integer finalNumberInt) {
        this.initialNumber = initialNumberInt;
        this.finalNumber = finalNumberInt;
    }

    public interface OnClickListener {
        void onClick(View v);
    }

    /**
     * Receives the previous value and the newly clamped value; it is not called when the two are
     * equal.
     */
    public interface OnValueChangeListener {
        void onValueChange(IncrementButton view, int oldValue, int newValue);
    }
}
