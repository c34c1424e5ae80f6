/*
 * ImageLoader calls this on the UI thread after each load; the bitmap is null on failure.
 */
package com.ellario.network;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

public interface ImageLoaderInterface {

    public void imageDownloaded(ImageView imageView, String url, Bitmap bitmap, ProgressBar progress);
}
