package cn.melsavel.net.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * 圆角图片：roundAngle 为 -1 时画圆形，0 为直角，大于 0 为圆角半径(px)。
 * The bitmap is centre-cropped into the bounds.
 */
public class RoundImageDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final float mRoundAngle;
    private final Paint mPaint;
    private final BitmapShader mShader;
    private final RectF mRect = new RectF();

    public RoundImageDrawable(Bitmap bitmap, float roundAngle) {
        mBitmap = bitmap;
        mRoundAngle = roundAngle;
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mPaint.setShader(mShader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRect.set(bounds);
        float scale = Math.max(bounds.width() / (float) mBitmap.getWidth(), bounds.height() / (float) mBitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(bounds.left + (bounds.width() - mBitmap.getWidth() * scale) / 2f,
                bounds.top + (bounds.height() - mBitmap.getHeight() * scale) / 2f);
        mShader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mRoundAngle < 0) {
            float radius = Math.min(mRect.width(), mRect.height()) / 2f;
            canvas.drawCircle(mRect.centerX(), mRect.centerY(), radius, mPaint);
        } else if (mRoundAngle == 0) {
            canvas.drawRect(mRect, mPaint);
        } else {
            canvas.drawRoundRect(mRect, mRoundAngle, mRoundAngle, mPaint);
        }
    }

    /**
     * A circle is as wide as the bitmap's shorter side.
     */
    @Override
    public int getIntrinsicWidth() {
        return mRoundAngle < 0 ? Math.min(mBitmap.getWidth(), mBitmap.getHeight()) : mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mRoundAngle < 0 ? Math.min(mBitmap.getWidth(), mBitmap.getHeight()) : mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
