/*
 * Maps URL strings to bitmaps in a synchronized HashMap with no eviction. Entries stay until
 * clear, and a put on an existing key replaces its bitmap.
 */
package com.calteto.m8e658e005;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps kept in memory by URL, shared safely between threads.
 */
public class MemoryCache {
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String id) {
        return cache.get(id);
    }

    public void put(String id, Bitmap bitmap) {
        cache.put(id, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
