/*
 * Composite view of an image and a progress bar, with the image size and drawable taken from XML
 * attributes or from setImgSize. The two-argument constructor reads the attributes before init, so
 * init can apply them. init inflates the layout, hides the progress bar and sizes the image, where
 * a width or height of zero or less means fill the parent. Getters hand callers the inner image
 * and progress views.
 */
package com.ellario.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nortevia.contactmanager.lite.R;

/*
Custom  composite view having an imageview and a progressbar
 */

public class DownloadableView extends RelativeLayout {

    private ImageView imgView ;
    private ProgressBar progress;
    /**
     * Null when dv3_img_src is not set, which leaves the image empty.
     */
    private Drawable imgRes;
    private int imgWidth;
    private int imgHeight;

    public DownloadableView(Context context) {
        super(context);
        init();
    }

    public DownloadableView (Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read the styled attributes
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DownloadableView);

        int indexCount = array.getIndexCount();
        for (int i = 0; i < indexCount; ++i) {
            int attr = array.getIndex(i);

            // Indexes into R.styleable.DownloadableView
            switch (attr) {
                case R.styleable.DownloadableView_dv1_img_width:
                    imgWidth = (int) array.getDimension(attr, 0);
                    break;
                case R.styleable.DownloadableView_dv2_img_height:
                    imgHeight = (int) array.getDimension(attr, 0);
                    break;
                case R.styleable.DownloadableView_dv3_img_src:
                   imgRes = array.getDrawable(attr);
                    break;
            }
        }
        array.recycle();
        init();
    }

    public DownloadableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        // Attaches the layout's children to this view, so the finds below search those children.
        inflate(getContext(), R.layout.view_downloadable, this);

        imgView = (ImageView) findViewById(R.id.imgView);
        progress = (ProgressBar ) findViewById(R.id.progress);

        imgView.setImageDrawable(imgRes);
        progress.setVisibility(View.GONE);
        // CENTER_CROP fills the image bounds and keeps the aspect ratio, cropping what overflows.
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Goes through setImgSize so sizes from attributes and later calls share the same fallback
        // for zero.
        setImgSize(imgWidth,imgHeight);
    }

    public ImageView getImgView() {
        return imgView;
    }
    /**
     * Only the stored reference changes; the view in the layout stays, and setImgSize and
     * getImgView then use the given view.
     */
    public void setImgView(ImageView imgView) {
        this.imgView = imgView;
    }

    public void setImgSize(int imgWidth,int imgHeight ) {

        this.imgWidth=    imgWidth;
        this.imgHeight=    imgHeight;

        // The cast holds only while the image's parent is a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgView.getLayoutParams();

        // Example: setImgSize(120, 0) gives a width of 120 pixels and a height of MATCH_PARENT.
        if(imgWidth > 0)
        layoutParams.width = imgWidth;
        else
            layoutParams.width= ViewGroup.LayoutParams.MATCH_PARENT;

        if(imgHeight >0)
            layoutParams.height = imgHeight;
        else
            layoutParams.height= ViewGroup.LayoutParams.MATCH_PARENT;

        imgView.setLayoutParams(layoutParams);
    }

    public ProgressBar getProgress() {
        return progress;
    }
    /**
     * Only the stored reference changes; the progress bar in the layout is not replaced.
     */
    public void setProgress(ProgressBar progress) {
        this.progress = progress;
    }
}
