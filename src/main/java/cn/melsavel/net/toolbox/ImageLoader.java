package cn.melsavel.net.toolbox;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.melsavel.bean.BitmapCache;
import cn.melsavel.net.Request;
import cn.melsavel.net.RequestQueue;
import cn.melsavel.net.Response;
import cn.melsavel.net.VolleyError;
import cn.melsavel.util.ImageUtil;

/**
 * Loads images through the request queue and keeps them in a {@link BitmapCache}.
 * Call {@link #get} on the main thread.
 */
public class ImageLoader {

    private final RequestQueue mRequestQueue;
    private final BitmapCache mCache;

    public ImageLoader(RequestQueue queue, BitmapCache imageCache) {
        mRequestQueue = queue;
        mCache = imageCache;
    }

    /**
     * A listener that shows defaultImageResId while loading and errorImageResId on failure (0 for
     * none), and the loaded bitmap with corners of roundAngle (-1 a circle, 0 square), greyed when
     * isToGray.
     */
    public static ImageListener getImageListener(final ImageView view, final float roundAngle,
            final int defaultImageResId, final int errorImageResId, final boolean isToGray) {
        return new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageResId != 0) {
                    view.setImageResource(errorImageResId);
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                if (bitmap != null) {
                    Drawable drawable;
                    if (roundAngle == 0) {
                        drawable = new BitmapDrawable(view.getResources(), bitmap);
                    } else {
                        drawable = new RoundImageDrawable(bitmap, roundAngle);
                    }
                    if (isToGray) {
                        ImageUtil.drawableToGray(drawable);
                    }
                    view.setImageDrawable(drawable);
                } else if (defaultImageResId != 0) {
                    view.setImageResource(defaultImageResId);
                }
            }
        };
    }

    /**
     * Gives the cached bitmap at once, or starts the request; a null or empty url ends in
     * onErrorResponse at once. maxWidth/maxHeight of 0 keep the image's own size.
     */
    public ImageContainer get(String requestUrl, final ImageListener imageListener, int maxWidth, int maxHeight) {
        if (requestUrl == null || requestUrl.trim().length() == 0) {
            ImageContainer container = new ImageContainer(null);
            imageListener.onErrorResponse(new VolleyError("图片地址为空"));
            return container;
        }
        final String cacheKey = getCacheKey(requestUrl, maxWidth, maxHeight);
        Bitmap cachedBitmap = mCache.getBitmap(cacheKey);
        if (cachedBitmap != null) {
            ImageContainer container = new ImageContainer(cachedBitmap);
            imageListener.onResponse(container, true);
            return container;
        }

        final ImageContainer imageContainer = new ImageContainer(null);
        // 先显示默认图片
        imageListener.onResponse(imageContainer, true);
        Request<Bitmap> request = new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                mCache.putBitmap(cacheKey, response);
                imageContainer.mBitmap = response;
                imageListener.onResponse(imageContainer, false);
            }
        }, maxWidth, maxHeight, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                imageListener.onErrorResponse(error);
            }
        });
        mRequestQueue.add(request);
        return imageContainer;
    }

    private static String getCacheKey(String url, int maxWidth, int maxHeight) {
        return "#W" + maxWidth + "#H" + maxHeight + url;
    }

    /**
     * The result of one {@link #get} call.
     */
    public static class ImageContainer {
        private Bitmap mBitmap;

        public ImageContainer(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        /**
         * The loaded bitmap, or null while loading.
         */
        public Bitmap getBitmap() {
            return mBitmap;
        }
    }
}
