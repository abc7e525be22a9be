/*
 * A compound view that inflates a layout holding a label and a number, and lets callers set each
 * one. setNumber and setLabel store their argument and then write it into the matching text view.
 * Nothing is read from XML attributes, so both texts stay as the layout defines them until a
 * setter is called.
 */
package ua.com.telbetia.boosik.ui.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ua.com.telbetia.boosik.R;

public class NumericButtonView extends LinearLayout {

    private TextView mLabelTextView;
    private TextView mNumberTextView;
    private ConstraintLayout mNumericButtonConstraintLayout;

    private String label;
    /**
     * Stays -1 until setNumber is called. The text view is never filled from this initial value.
     */
    private int number = -1;

    private View view;

    private Context context;
    private AttributeSet attrs;
    private int styleAttr;

    public NumericButtonView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public NumericButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        initView();
    }

    public NumericButtonView(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        this.context = context;
        this.attrs = attrs;
        this.styleAttr = styleAttr;
        initView();
    }

    public void setNumber(int number) {
        this.number = number;
        setupNumber(number);
    }

    public void setLabel(String label) {
        this.label = label;
        setupLabel(label);
    }

    private void initView() {
        // Inflation comes before the lookups, because the two text views only exist once the
        // layout is attached.
        this.view = this;
        inflate(context, R.layout.view_numeric_button, this);
        mLabelTextView = findViewById(R.id.button_label_text_view);
        mNumberTextView = findViewById(R.id.button_number_text_view);
    }

    private void setupLabel(String label) {
        // A null label leaves the previous text in place rather than clearing it.
        if (label != null) {
            mLabelTextView.setText(label);
        }
    }

    private void setupNumber(int num) {
        // Zero and negative numbers are shown as 0. For example, setNumber(-3) displays 0 while
        // the field keeps -3.
        if (num > 0) {
            mNumberTextView.setText(String.valueOf(num));
        } else {
            mNumberTextView.setText(String.valueOf(0));
        }
    }
}
