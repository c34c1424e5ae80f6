/*
 * Builds a round badge from a coloured circle image with a letter shown on it. The two-argument
 * constructor copies XML attributes into fields before init inflates the layout, so init can apply
 * the colour, size, letter and text size at once. The other constructors run init with every field
 * at its default of zero or null. setFirstLetter and setCircleColor change the badge later and
 * rely on the child views that init found.
 */
package com.ellario.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortevia.contactmanager.lite.R;

/* Custom Composite view having a circle with a character inside
 */
public class ContactImageView extends RelativeLayout {

    private Context     context;
    private ImageView   circleView;
    private RelativeLayout circleContainer;
    /**
     * Packed ARGB colour, or zero (fully transparent) when civ1_circle_color is not set.
     */
    private int         circleColor;
    private TextView    txtFirstLetter;
    private String      firstLetterStr;
    /**
     * Size in pixels; init copies these sizes as they are, so an unset size of zero gives the
     * circle zero size.
     */
    private int         circleWidth;
    private int         circleHeight;
    private int         circleTextSize;

    public ContactImageView(Context context) {
        super(context);
        init(context);
    }

    public ContactImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read the styled attributes
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ContactImageView);

        int indexCount = array.getIndexCount();
        // Only attributes actually set in XML are visited, so any unset attribute keeps its field
        // default.
        for (int i = 0; i < indexCount; ++i) {
            int attr = array.getIndex(i);

            // Indexes into R.styleable.ContactImageView
            switch (attr) {
                case R.styleable.ContactImageView_civ1_circle_color:
                    circleColor = array.getColor(attr,0);
                    break;
                case R.styleable.ContactImageView_civ2_circle_width:
                    circleWidth = (int) array.getDimension(attr, 0);
                    break;
                case R.styleable.ContactImageView_civ3_circle_height:
                    circleHeight = (int) array.getDimension(attr, 0);
                    break;
                case R.styleable.ContactImageView_civ4_first_letter:
                    firstLetterStr = array.getString(attr);
                    break;
                case R.styleable.ContactImageView_civ5_text_size:
                    circleTextSize = (int) array.getDimension(attr, 0);
                    break;
            }
        }
        // The TypedArray may be reused by the framework, so it is recycled only after the last
        // read from it.
        array.recycle();
        init(context);
    }

    public ContactImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(Context context) {

        this.context = context;

        // With this view as root, inflate attaches the layout's children here and returns the
        // root, so circleContainer refers to this ContactImageView.
        circleContainer = (RelativeLayout ) RelativeLayout.inflate(getContext(),
                R.layout.view_contact_image, this);

        circleView = (ImageView) findViewById(R.id.circle);
        txtFirstLetter = (TextView) findViewById(R.id.firstLetter);
        // With no civ4_first_letter attribute the string is null, and the badge shows no text.
        txtFirstLetter.setText(firstLetterStr);
        // getDimension gave pixels, so the size is set in pixels and not scaled again.
        txtFirstLetter.setTextSize(TypedValue.COMPLEX_UNIT_PX, circleTextSize);

        // Set the height & width of the circle through its layout params
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) circleView.getLayoutParams();
        // The cast above holds only while the circle's parent in view_contact_image is a
        // RelativeLayout.
        layoutParams.width = circleWidth;
        layoutParams.height = circleHeight;

        // Setting the params back asks for a new layout pass so the new size takes effect.
        circleView.setLayoutParams(layoutParams);
        setCircleColor(circleColor);
    }

    /**
     * Upper-cases before storing, so "a" shows as "A"; firstLetter must not be null or toUpperCase
     * throws.
     */
    public void setFirstLetter(String firstLetter) {
        firstLetterStr = firstLetter.toUpperCase();
        txtFirstLetter.setText(firstLetterStr);
    }

    // Colour the circle.
    public void setCircleColor(int color) {
        circleColor = color;
        // mutate gives this view its own copy of the background, so recolouring does not change
        // other views built from the same drawable; the background must be a LayerDrawable with a
        // GradientDrawable layer under shape_id, or a cast fails.
        LayerDrawable bgDrawable = (LayerDrawable) circleView.getBackground().mutate();
        GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.shape_id);
        shape.setColor(color);
    }
}
