/*
 * Records which URL each ImageView wants, then shows a cached bitmap at once or the placeholder.
 * For a non-empty URL with no cached bitmap, it downloads and decodes the image on a new thread,
 * stores it in MemoryCache and posts it to the main thread. The view map has weak keys, so it does
 * not keep a view alive.
 */
package com.calteto.m8e658e005;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from URLs in image views: the placeholder first, then the image once it has been
 * loaded off the main thread, if the view still wants that URL.
 */
public class ImageLoader {
    private MemoryCache memoryCache = new MemoryCache();
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
        // Recorded first, so a later call for the same view overrides this one; the posted
        // runnable checks this entry before setting the bitmap.
        imageViews.put(imageView, url);

        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        imageView.setImageResource(placeholder);
        // A null or empty URL keeps the placeholder and starts no thread.
        if (url == null || url.isEmpty()) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                final Bitmap loaded;
                try (InputStream input = new URL(url).openStream()) {
                    loaded = BitmapFactory.decodeStream(input);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // decodeStream returns null for data it cannot decode; nothing is cached and the
                // placeholder stays.
                if (loaded == null) {
                    return;
                }

                memoryCache.put(url, loaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the view has been given another URL in the meantime, the bitmap is
                        // cached but not shown.
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        }.start();
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
