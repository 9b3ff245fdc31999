/*
 * Loads images into ImageViews, either from a URL through a shared network ImageLoader or from a
 * local file path with sampled decoding. Network loads can be rounded, cropped to a circle or
 * turned gray. Every network overload funnels into the two full-parameter loadImage methods. These
 * build an ImageListener and pass the URL and size bounds to one lazily created ImageLoader,
 * backed by App's queue and one lazily created BitmapCache. The file-path methods decode through
 * compressImageFromFile and set the bitmap either directly or wrapped in a RoundImageDrawable.
 */
package cn.melsavel.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.melsavel.App;
import cn.melsavel.bean.BitmapCache;
import cn.melsavel.bean.HttpConfig;
import cn.melsavel.net.toolbox.ImageListener;
import cn.melsavel.net.toolbox.ImageLoader;
import cn.melsavel.net.toolbox.ImageLoader.ImageContainer;
import cn.melsavel.net.toolbox.RoundImageDrawable;

public class ImageUtil {

	/**
	 * Created on the first getImageLoader call and then shared by every network load.
	 */
	private static ImageLoader imageLoader;
	private static BitmapCache bitmapCache;

	/**
	 * The null check is repeated inside the class lock so that a thread which waited for the lock
	 * does not build a second loader.
	 */
	public static ImageLoader getImageLoader() {
		if (imageLoader == null) {
			synchronized (ImageUtil.class) {
				if (imageLoader == null) {
					imageLoader = new ImageLoader(App.getQueue(), ImageUtil.getBitmapCache());
				}
			}
		}
		return imageLoader;
	}

	/**
	 * Creates the cache on the first call and returns that same instance afterwards;
	 * getImageLoader uses it as the loader's cache.
	 */
	public static BitmapCache getBitmapCache() {
		return bitmapCache != null ? bitmapCache : (bitmapCache = new BitmapCache());
	}
	
	public static ImageContainer loadImage(ImageView imageView, String imageUrl){
		return loadImage(imageView, imageUrl, 0, 0, 0);
	}
	/**
	 * Fills in the HttpConfig loading and failure images and turns gray conversion off.
	 */
	public static ImageContainer loadImage(ImageView imageView, String imageUrl
			, int maxWidth, int maxHeight, float roundAngle){
		return loadImage(imageView, imageUrl
				, maxWidth, maxHeight, roundAngle
				, HttpConfig.showImageOnLoading
				, HttpConfig.showImageOnFail
				, false);
	}
	
	public static ImageContainer loadImage(ImageView imageView, String imageUrl
			, int maxWidth, int maxHeight, float roundAngle, boolean isToGray){
		return loadImage(imageView, imageUrl
				, maxWidth, maxHeight, roundAngle
				, HttpConfig.showImageOnLoading
				, HttpConfig.showImageOnFail
				, isToGray);
	}
	
	/**
	 * Same as the eight-argument overload, but with gray conversion fixed to false.
	 */
	public static ImageContainer loadImage(ImageView imageView, String imageUrl
			, int maxWidth, int maxHeight, float roundAngle, int defaultImageResId, int errorImageResId){
		ImageListener listener = ImageLoader.getImageListener(imageView, roundAngle, defaultImageResId, errorImageResId, false);
		return getImageLoader().get(imageUrl, listener, maxWidth, maxHeight);
	}
	
	public static ImageContainer loadImage(ImageView imageView, String imageUrl
			, int maxWidth, int maxHeight, float roundAngle, int defaultImageResId, int errorImageResId, boolean isToGray){
		ImageListener listener = ImageLoader.getImageListener(imageView, roundAngle, defaultImageResId, errorImageResId, isToGray);
		return getImageLoader().get(imageUrl, listener, maxWidth, maxHeight);
	}
	
	public static ImageContainer loadRoundImage(ImageView imageView, String imageUrl, float roundAngle){
		return loadRoundImage(imageView, imageUrl, 0, 0, roundAngle, false);
	}
	
	public static ImageContainer loadRoundImage(ImageView imageView, String imageUrl, float roundAngle, boolean isToGray){
		return loadRoundImage(imageView, imageUrl, 0, 0, roundAngle, isToGray);
	}
	
	public static ImageContainer loadRoundImage(ImageView imageView, String imageUrl, 
			int maxWidth, int maxHeight, float roundAngle, boolean isToGray){
		return loadImage(imageView, imageUrl
				, maxWidth, maxHeight, roundAngle 
				, isToGray);
	}
	
	public static ImageContainer loadCircleImage(ImageView imageView, String imageUrl){
		// 圆角为-1表示圆形
		return loadRoundImage(imageView, imageUrl, -1f, false);
	}
	
	/**
	 * Unlike the two-argument form, this returns nothing, so callers cannot keep the
	 * ImageContainer.
	 */
	public static void loadCircleImage(ImageView imageView, String imageUrl, boolean isToGray){
		loadRoundImage(imageView, imageUrl, -1f, isToGray);
	}
	
	/**
	 * 从sd卡图片加载图片
	 * @param imageView ImageView
	 * @param sdPath sd卡路径
	 */
	public static void displayImage(ImageView imageView, String sdPath) {
		// Decodes on the calling thread with the 480x800 fallback bound and ARGB_8888.
		imageView.setImageBitmap(compressImageFromFile(sdPath));
	}
	
	/**
	 * 控制是否缩放处理
	 * @param imageView ImageView
	 * @param sdPath sd卡路径
	 * @param pixelW 最大宽度
	 * @param pixelH 最大高度
	 * @param config Config
	 */
	public static void displayImage(ImageView imageView, String sdPath, float pixelW, float pixelH, Config config) {
		imageView.setImageBitmap(compressImageFromFile(sdPath, pixelW, pixelH, config));
	}
	
	/**
	 * 加载圆角图片
	 * @param imageView ImageView
	 * @param sdPath sd卡路径
	 * @param roundAngle 圆角
	 */
	public static void displayRoundImage(ImageView imageView, String sdPath, float roundAngle) {
		imageView.setImageDrawable(new RoundImageDrawable(compressImageFromFile(sdPath), roundAngle));
	}
	
	/**
	 * 设置为圆形
	 * @param imageView ImageView
	 * @param sdPath sd卡路径
	 */
	public static void displayCircleImage(ImageView imageView, String sdPath) {
		imageView.setImageDrawable(new RoundImageDrawable(compressImageFromFile(sdPath), -1f));
	}
	
	public static Bitmap compressImageFromFile(String sdPath){
		return compressImageFromFile(sdPath, 0, 0, null);
	}
	/**
	 * 获取按最大宽高缩放采样后的图片
	 * @param sdPath sd卡路径
	 * @return
	 */
	public static Bitmap compressImageFromFile(String sdPath, 
			float maxWidth, float maxHeight, Config config){

		// Decoding runs in two passes on the same Options: a bounds-only pass that fills outWidth
		// and outHeight without allocating pixels, then the real decode with the computed sample
		// size.
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;

		// 读取图片长款
		BitmapFactory.decodeFile(sdPath, newOpts);

		// Must be reset before the final decode, or that call would again return no bitmap.
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;

		float hh;
		float ww;
		// A zero in either bound discards both given values, so a request for 0x600 still uses
		// 480x800.
		if (maxWidth == 0 || maxHeight == 0) {
			hh = 800f;// 这里设置高度为800f
			ww = 480f;// 这里设置宽度为480f
		} else {
			ww = maxWidth;
			hh = maxHeight;
		}

		// 缩放比
		int be = 1;
		// Only the longer side is checked; a square image is checked by its width. Example:
		// 2000x1000 with a width bound of 480 gives (int)(2000 / 480) = 4, decoding at 500x250.
		if (w >= h && w > ww) {// 如果宽大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高大的话根据高度固定大小缩放
			// Example: 1000x2000 with the 480x800 bound takes this branch, and (int)(2000 / 800) =
			// 2 gives sample size 2, leaving about 500x1000; truncation means the result can still
			// exceed the bound.
			be = (int) (newOpts.outHeight / hh);
		}
		// Keeps inSampleSize at least 1. If the bounds pass could not read the file, w and h are
		// not positive, so be stays 1 and the last decode returns null.
		if (be <= 0) {
			be = 1;
		}
		newOpts.inSampleSize = be;// 设置缩放比例

		// 它会按照比例为我们把原图高宽缩小到相应比例。
		if (config == null) 
			newOpts.inPreferredConfig = Config.ARGB_8888;// 设置让解码器以最佳方式解码
		else 
			newOpts.inPreferredConfig = config;
		
		// 设置可以被回收和共享
		newOpts.inPurgeable = true;
		newOpts.inInputShareable = true;
		BitmapFactory.decodeFile(sdPath);

		// 按缩放比例解码图片
		return  BitmapFactory.decodeFile(sdPath, newOpts);
	}
	
	/**
	 * mutate() gives this drawable its own state so the filter does not spread to other drawables
	 * loaded from the same resource; saturation 0 strips the color, and the same instance is
	 * returned.
	 */
	public static Drawable drawableToGray(Drawable drawable){
		drawable.mutate();
		 ColorMatrix cm = new ColorMatrix();
		 cm.setSaturation(0);// 覆盖灰度
		 ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
		 drawable.setColorFilter(cf);
		 return drawable;
	}
}
