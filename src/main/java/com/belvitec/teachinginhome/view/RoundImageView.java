/*
 * An ImageView that paints its drawable clipped to a centered circle, with up to two border rings.
 * onDraw turns the drawable into a Bitmap, scales it to cover the inner circle, and paints it
 * through a BitmapShader kept in mBitmapPaint. It then strokes the outside ring and, inside it,
 * the inside ring. setImageUrl hands loading to ImageLoader together with the placeholder and
 * error ids set beforehand. onDraw never calls the ImageView drawing, so scaleType and the image
 * matrix have no effect.
 */
package com.belvitec.teachinginhome.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.melsavel.net.toolbox.ImageLoader;

import com.belvitec.teachinginhome.R;

/**
 * 圆形图片，可带内外两圈边框(border_inside_color、border_outside_color，宽度 border_thickness)，
 * 可按网址加载图片
 */
public class RoundImageView extends ImageView {

	/**
	 * A border color of 0 means that ring is not drawn and takes no space.
	 */
	private int mBorderThickness = 0;
	private int mBorderInsideColor = 0;
	private int mBorderOutsideColor = 0;

	private int mDefaultImageId;
	private int mErrorImageId;

	private Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix mMatrix = new Matrix();
	/** 着色器所用的图片，图片换了才重建着色器 */
	private Bitmap mShaderBitmap;

	/**
	 * This constructor reads no attributes, so no borders are drawn.
	 */
	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview, defStyle, 0);
		mBorderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
		mBorderInsideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
		mBorderOutsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
		a.recycle();
	}

	/** 加载中显示的图片 */
	public void setDefaultImageResId(int defaultImage) {
		mDefaultImageId = defaultImage;
	}

	/** 加载失败显示的图片 */
	public void setErrorImageResId(int errorImage) {
		mErrorImageId = errorImage;
	}

	/** 通过 ImageLoader 加载网络图片 */
	public void setImageUrl(String url, ImageLoader imageLoader) {
		// The default and error ids are read when this is called, so their setters must be called
		// first.
		imageLoader.get(url, ImageLoader.getImageListener(this, 0f, mDefaultImageId, mErrorImageId, false), 0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Nothing is drawn before layout gives the view a size, or when no image is set.
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		Bitmap bitmap = getBitmap(drawable);
		if (bitmap == null) {
			return;
		}

		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Example: a 200×200 view with thickness 4 and both colors set has radius 100 and
		// picRadius 92.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		// 每设一种边框颜色，图片半径减去一圈边框宽度
		int borders = (mBorderInsideColor != 0 ? 1 : 0) + (mBorderOutsideColor != 0 ? 1 : 0);
		float picRadius = radius - borders * mBorderThickness;

		// 按中心裁剪把图片缩放到圆内
		float scale = 2 * picRadius / Math.min(bitmap.getWidth(), bitmap.getHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		// The shader is rebuilt only when a different Bitmap instance arrives. getBitmap returns a
		// new Bitmap on every draw for drawables that are not BitmapDrawable, so these rebuild
		// each time.
		if (bitmap != mShaderBitmap) {
			mShaderBitmap = bitmap;
			mBitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		}
		// The matrix is applied on every draw because the view size and the bitmap can change
		// between draws.
		mBitmapPaint.getShader().setLocalMatrix(mMatrix);
		canvas.drawCircle(cx, cy, picRadius, mBitmapPaint);

		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderThickness);
		// A stroke is centered on its radius, so subtracting half the thickness keeps the outside
		// ring inside the view. In the example it covers 96–100, and the inside ring at 94 covers
		// 92–96, ending where the picture circle starts.
		float borderRadius = radius - mBorderThickness / 2f;
		if (mBorderOutsideColor != 0) {
			mBorderPaint.setColor(mBorderOutsideColor);
			canvas.drawCircle(cx, cy, borderRadius, mBorderPaint);
			borderRadius -= mBorderThickness;
		}
		if (mBorderInsideColor != 0) {
			mBorderPaint.setColor(mBorderInsideColor);
			canvas.drawCircle(cx, cy, borderRadius, mBorderPaint);
		}
	}

	private Bitmap getBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size, such as plain colors, are rendered at the view's
		// size.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The original bounds are saved and restored, so drawing into the temporary bitmap leaves
		// the drawable's bounds for the view unchanged.
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		drawable.setBounds(bounds);
		return bitmap;
	}
}
