/*
 * Decodes the bytes of an image answer into a Bitmap on the worker thread, shrinking it when
 * limits are set. It first reads only the bounds and picks the largest power-of-two sample size
 * that stays within the shrink factor. It then decodes and scales the rest of the way. A failed
 * decode becomes an error response.
 */
package cn.melsavel.net.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.melsavel.net.NetworkResponse;
import cn.melsavel.net.Request;
import cn.melsavel.net.Response;
import cn.melsavel.net.VolleyError;

/**
 * A GET request for an image, decoded and scaled down to fit maxWidth x maxHeight (a limit of 0
 * leaves that side free) keeping its aspect ratio.
 */
public class ImageRequest extends Request<Bitmap> {

    private final Response.Listener<Bitmap> mListener;
    private final int mMaxWidth;
    private final int mMaxHeight;

    public ImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mListener = listener;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        byte[] data = response.data;
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap;
        if (mMaxWidth <= 0 && mMaxHeight <= 0) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // 缩小倍数，不放大
            double ratio = 1;
            if (mMaxWidth > 0 && width > mMaxWidth) {
                ratio = Math.max(ratio, (double) width / mMaxWidth);
            }
            if (mMaxHeight > 0 && height > mMaxHeight) {
                ratio = Math.max(ratio, (double) height / mMaxHeight);
            }
            int desiredWidth = Math.max(1, (int) (width / ratio));
            int desiredHeight = Math.max(1, (int) (height / ratio));

            options.inJustDecodeBounds = false;
            int sampleSize = 1;
            // The sample size is a power of two no greater than ratio, so the sampled decode stays
            // at or above the target rather than undershooting it. For a ratio of 3 it is 2.
            while (sampleSize * 2 <= ratio) {
                sampleSize *= 2;
            }
            options.inSampleSize = sampleSize;
            Bitmap tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // Scaling happens only when sampling left the bitmap larger than the target. For
            // example, with a ratio of 3, a 1500 px width decodes at 750 px and is then scaled to
            // 500.
            if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight)) {
                bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
                tempBitmap.recycle();
            } else {
                bitmap = tempBitmap;
            }
        }
        if (bitmap == null) {
            return Response.error(new VolleyError("图片解码失败: " + getUrl()));
        }
        return Response.success(bitmap, null);
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        mListener.onResponse(response);
    }
}
