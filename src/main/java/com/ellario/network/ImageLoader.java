package com.ellario.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ellario.custom.AppDebugLog;
import com.ellario.data.ApplicationData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Loads images into ImageViews from an in-memory map, then a file cache, then the network. One
 * background thread serves the most recently queued request first.
 */
public class ImageLoader {

    private ImageLoaderInterface imageLoaderInterface;
    private Context context;
    // Written by the loader thread and read by the UI thread.
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap bImage;
    public Bitmap img;
    public ArrayList<Bitmap> bigImage = new ArrayList<>();

    private File cacheDir;
    private ImageView.ScaleType scaleType;

    PhotosQueue photosQueue = new PhotosQueue();
    PhotosLoader photoLoaderThread = new PhotosLoader();

    private int stubResourceId;
    private ApplicationData appData;

    public ImageLoader(Context context,ImageLoaderInterface imageLoaderInterface) {

        appData = ApplicationData.getSharedInstance();

        this.context = context;
        this.imageLoaderInterface = imageLoaderInterface;

        // One below normal priority so image loading yields to the UI thread.
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

        cacheDir = appData.getImageDirectory();
        if(cacheDir!=null && !cacheDir.exists() )
            cacheDir.mkdirs();

        if(cacheDir!=null)
            AppDebugLog.println("cacheDir in ImageLoader : " + cacheDir.getAbsolutePath());

    }

    public int getStubResourceId() {

        return stubResourceId;
    }

    public void setStubResourceId(int stubResourceId) {

        this.stubResourceId = stubResourceId;
    }

    /**
     * The stub is set first so a reused view does not show an earlier picture while loading. The
     * loader displays a result only if imageView's tag equals url, so callers must set the tag to
     * the url. A null or empty url leaves just the stub.
     */
    public void DisplayImage(String url, ImageView imageView,
                             ProgressBar progressBar, int stubResourceId, ImageView.ScaleType scaleType) {

        this.setStubResourceId(stubResourceId);
        this.scaleType = scaleType;
        imageView.setScaleType(scaleType);
        imageView.setImageResource(stubResourceId);

        if (cache.containsKey(url) && cache.get(url) != null) {
            imageView.setImageBitmap(cache.get(url));
        } else if (url != null && url.length() > 0) {
            queuePhoto(url, imageView, progressBar);
        }

    }

    public Bitmap getCachedImage(ImageView imageView, String url) {
        Bitmap b = null;
        if (url != null) {
            b = cache.get(url);

            if (b == null) {
                // Files are named by the URL's hashCode, so two URLs with the same hash share one
                // file.
                String filename = String.valueOf(url.hashCode());
                File f = new File(cacheDir, filename);
                if (f.exists()) {
                    b = decodeFile(imageView, f);
                    addToLocalCache(url, b);
                }
            }
        }
        return b;
    }

    /**
     * Runs on the loader thread. The file cache is tried before the network, and any download or
     * write error returns null.
     */
    private Bitmap getBitmap(ImageView imgView, String url) {
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);

        // Is the bitmap in our cache?
        Bitmap b = decodeFile(imgView, f);

        if (b == null) {

            // Nope, have to download it. It is written beside the cache file and takes its name
            // only when whole, so getCachedImage never reads a partly written image.
            File part = new File(cacheDir, filename + ".part");
            try {

                URL imageUrl = new URL(url);
                try (InputStream is = imageUrl.openStream(); OutputStream os = new FileOutputStream(part)) {
                    CopyStream(is, os);
                }
                part.renameTo(f);
                b = decodeFile(imgView, f);
            } catch (Exception ex) {
                ex.printStackTrace();
                part.delete();
                b = null;
            }
        }
        return b;
    }

    /**
     * Copies in 1024-byte chunks until end of stream. A read or write error ends the copy and is
     * thrown to the caller. Neither stream is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 1024;
        byte[] bytes = new byte[buffer_size];
        for (; ; ) {
            int count = is.read(bytes, 0, buffer_size);
            if (count == -1)
                break;
            os.write(bytes, 0, count);
        }
    }

    // decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(ImageView imageView, File f) {
        // Target width falls back to the display width when the view is unmeasured or wider than
        // the display. Target height falls back to 40% of the display height, e.g. 1920 px gives
        // 768. context must be an Activity.
        Bitmap b = null;
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass reads only the dimensions without allocating pixels.
            o.inJustDecodeBounds = true;

            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
            }

            int width = o.outWidth;
            int height = o.outHeight;

            int newWidth = imageView.getWidth();
            int newHeight = imageView.getHeight();
            AppDebugLog.println("Bitmap In decodeFile : " + width + " : " + height + " : " + newWidth + " : " + newHeight);

            Activity activity = (Activity) context;

            int displayWidth = appData.getDisplayWidth(activity);
            int displayHeight = appData.getDisplayHeight(activity);

            if (newWidth <= 0 || newWidth > displayWidth) {
                newWidth = displayWidth;
            }
            if (newHeight <= 0) {
                newHeight = (int) (displayHeight * .40);
            }

            AppDebugLog.println("Image In decodeFile : " + newWidth + " : " + newHeight);

            // Find the sample size for the target size
            int scale = appData.calculateSampleSize(width, height, newWidth, newHeight);

            AppDebugLog.println("sampleSize In decodeFile : " + scale);

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // A sample size of 4 decodes a 2000x1600 image as 500x400, one sixteenth of the
            // pixels.
            o2.inSampleSize = scale;

            try (FileInputStream in = new FileInputStream(f)) {
                b = BitmapFactory.decodeStream(in, null, o2);
            }
        } catch (IOException e) {
        }
        return b;
    }

    //Task for the queue
    private class PhotoToLoad {
        public String url;
        public ImageView imageView;
        public ProgressBar progress;

        public PhotoToLoad(String u, ImageView i, ProgressBar p) {
            url = u;
            imageView = i;
            progress = p;
        }
    }

    /**
     * Older requests for the same view are dropped so only its latest url is loaded. The thread
     * starts on the first request and cannot be started again after stopThread.
     */
    private void queuePhoto(String url, ImageView imageView, ProgressBar progress) {
        // This ImageView might have been used for other images, so we clear
        // the queue of old tasks before starting.
        photosQueue.Clean(imageView);
        PhotoToLoad p = new PhotoToLoad(url, imageView, progress);
        synchronized (photosQueue.photosToLoad) {
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }

        // start thread if it's not started yet
        if (photoLoaderThread.getState() == Thread.State.NEW)
            photoLoaderThread.start();
    }

    public void stopThread() {
        photoLoaderThread.interrupt();
    }

    public void clearQueue() {
        synchronized (photosQueue.photosToLoad) {
            photosQueue.photosToLoad.clear();
        }
    }

    //stores list of images to download
    class PhotosQueue {
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

        // removes all instances of this ImageView
        public void Clean(ImageView view) {
            // Walks backwards so removing an element does not shift entries still to be checked.
            // Held against the loader thread, whose pop would otherwise shrink the stack mid-walk.
            synchronized (photosToLoad) {
                for (int j = photosToLoad.size() - 1; j >= 0; j--) {
                    if (photosToLoad.get(j).imageView == view)
                        photosToLoad.remove(j);
                }
            }
        }
    }

    class PhotosLoader extends Thread {
        public void run() {
            try {
                // Waits on the stack's monitor while the stack is empty; notifyAll in queuePhoto
                // wakes it. pop takes the newest request first.
                while (true) {
                    // thread waits until there are images in the queue to be retrieved; checked under
                    // the lock so a push just before the wait is not missed
                    synchronized (photosQueue.photosToLoad) {
                        if (photosQueue.photosToLoad.size() == 0) {
                            photosQueue.photosToLoad.wait();
                        }
                    }

                    // when we have images to be loaded
                    if (photosQueue.photosToLoad.size() != 0) {
                        PhotoToLoad photoToLoad;
                        // Checked again under the lock: clearQueue or Clean may have emptied it.
                        synchronized (photosQueue.photosToLoad) {
                            if (photosQueue.photosToLoad.size() == 0)
                                continue;
                            photoToLoad = photosQueue.photosToLoad.pop();
                        }
                        Bitmap bmp = getBitmap(photoToLoad.imageView, photoToLoad.url);

                        // Failed loads are cached as null too. DisplayImage treats a null entry as
                        // missing and queues the url again.
                        addToLocalCache(photoToLoad.url, bmp);
                        String url = photoToLoad.url;
                        String tag = photoToLoad.imageView.getTag().toString();

                        // Skips display when the view's tag has since changed to another url, so a
                        // reused row does not get an outdated image.
                        if (url.equals(tag)) {
                            try {
                                BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView, url, photoToLoad.progress);
                                Activity a = (Activity) context;
                                a.runOnUiThread(bd);
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppDebugLog.println("Exception in PhotosLoader : " + e.getLocalizedMessage());
                            }
                        }
                    }
                    // interrupted() also clears the flag. An interrupt during wait ends the loop
                    // through InterruptedException instead.
                    if (Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
            }
        }
    }

    //Used to display bitmap in the UI thread
    private class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;
        ProgressBar progress;
        String imgUrl;

        public BitmapDisplayer(Bitmap b, ImageView imgView, String url, ProgressBar p) {
            bitmap = b;
            imageView = imgView;
            imgUrl = url;
            progress = p;
        }

        public void run() {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                // The progress bar is hidden only on success. On failure the stub is restored and
                // the bar is left as it is.
                progress.setVisibility(View.GONE);
            } else {
                imageView.setImageResource(getStubResourceId());
            }

            imageView.setScaleType(scaleType);
            imageLoaderInterface.imageDownloaded(imageView, imgUrl, bitmap, progress);
        }
    }

    private void addToLocalCache(String imageURL, Bitmap bitmap) {
        // Once the map holds more than 50 entries it is emptied completely before the put, so it
        // never holds more than 51.
        if (cache.size() > 50) {
            cache.clear();
        }
        cache.put(imageURL, bitmap);
    }

    public void clearCache() {
        cache.clear();
        // Deletes the files in the cache directory but keeps the directory itself.
        File[] files = cacheDir != null ? cacheDir.listFiles() : null;
        if (files != null)
            for (File f : files)
                f.delete();
    }

}
