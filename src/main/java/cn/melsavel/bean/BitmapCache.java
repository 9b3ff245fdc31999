/*
 * Keeps decoded bitmaps in memory by key. Once their total size passes an eighth of the heap
 * limit, the least recently used are evicted first.
 */
package cn.melsavel.bean;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存：最近最少使用的先移除，大小为可用堆的 1/8。
 */
public class BitmapCache {

    private final LruCache<String, Bitmap> mCache;

    public BitmapCache() {
        // Sizes are counted in KB.
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The size is counted in KB to match maxSize. For example, a 100x100 ARGB_8888
                // bitmap takes 40000 bytes, so it counts as 39.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap getBitmap(String url) {
        return mCache.get(url);
    }

    public void putBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }
}
