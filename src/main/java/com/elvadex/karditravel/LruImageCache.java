/*
 * A lazily created singleton that keeps Volley's bitmaps in an LruCache keyed by URL. Entries are
 * measured in bytes, so the cache's limit is a byte budget.
 */
package com.elvadex.karditravel;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * One bitmap cache for every ImageLoader of the app, sized to an eighth of the heap.
 */
public class LruImageCache implements ImageLoader.ImageCache {
    private static LruImageCache cache;
    private final LruCache<String, Bitmap> bitmaps;

    private LruImageCache() {
        // Example: a 256 MB heap limit gives a 32 MB budget. Once puts go past it, the least
        // recently used bitmaps are evicted.
        bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Bytes per row times rows, to match the byte budget; a 100x100 ARGB_8888 bitmap
                // counts as 40000.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * Synchronized so that two first callers cannot each build a cache.
     */
    public static synchronized LruImageCache instance() {
        if (cache == null) cache = new LruImageCache();
        return cache;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return bitmaps.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        bitmaps.put(url, bitmap);
    }
}
