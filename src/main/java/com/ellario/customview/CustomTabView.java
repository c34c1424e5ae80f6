/*
 * A tab view inflated from a layout whose only content is an icon image.
 */
package com.ellario.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nortevia.contactmanager.lite.R;

/**
 * Root of the tabview layout: an icon-only tab.
 */
public class CustomTabView extends LinearLayout {

    public CustomTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks the icon up on every call and gives null if the inflated layout has no view with that
     * id.
     */
    public ImageView getTabIcon() {
        return (ImageView) findViewById(R.id.tabIcon);
    }
}
