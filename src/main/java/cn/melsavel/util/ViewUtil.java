/*
 * Scales pixel values designed for a 1080 px wide screen to the real width held in
 * MyDevice.sWidth. scaleContentView walks a view tree and applies scaleView to each view, which
 * rewrites its size, margins, padding and text size in place. Because values are overwritten, a
 * view scaled twice is shrunk or grown twice.
 */
package cn.melsavel.util;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;

/**
 * 根据屏幕宽度等比缩放：界面按宽1080px设计，px值乘以 MyDevice.sWidth / 1080。
 */
public class ViewUtil {
	/** 设计稿宽度(px) */
	private static final float DESIGN_WIDTH = 1080f;

	/**
	 * 1 while MyDevice.sWidth is still 0.
	 */
	private static float getScale() {
		if (MyDevice.sWidth == 0)
			return 1f;
		return MyDevice.sWidth / DESIGN_WIDTH;
	}

	/**
	 * 缩放一个设计稿上的px值；非0的值至少保留1px
	 */
	public static int scaleValue(float value) {
		// Example: with sWidth 720 the scale is about 0.667, so 3 becomes round(2.0) = 2. With
		// sWidth 360, 1 becomes round(0.333) = 0, and the check below returns 1 instead, or -1 for
		// -1.
		int result = Math.round(value * getScale());
		if (result == 0 && value != 0)
			return value > 0 ? 1 : -1;
		return result;
	}

	/**
	 * 缩放view的宽高(大于0时)、外边距、内边距，TextView的字号(px)
	 */
	public static void scaleView(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			// Only positive sizes are scaled, so MATCH_PARENT and WRAP_CONTENT, which are negative
			// constants, keep their meaning.
			if (params.width > 0)
				params.width = scaleValue(params.width);
			if (params.height > 0)
				params.height = scaleValue(params.height);
			if (params instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) params;
				mParams.leftMargin = scaleValue(mParams.leftMargin);
				mParams.topMargin = scaleValue(mParams.topMargin);
				mParams.rightMargin = scaleValue(mParams.rightMargin);
				mParams.bottomMargin = scaleValue(mParams.bottomMargin);
			}
			view.setLayoutParams(params);
		}
		view.setPadding(scaleValue(view.getPaddingLeft()), scaleValue(view.getPaddingTop()),
				scaleValue(view.getPaddingRight()), scaleValue(view.getPaddingBottom()));
		// getTextSize returns pixels, so the scaled result is set back with the px unit to avoid a
		// second density conversion.
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleValue(tv.getTextSize()));
		}
	}

	/**
	 * 缩放ViewGroup自身及其所有子view
	 */
	public static void scaleContentView(ViewGroup group) {
		// The group itself is scaled here; nested groups are handled by the recursive call, which
		// scales that group before its own children.
		scaleView(group);
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup)
				scaleContentView((ViewGroup) child);
			else
				scaleView(child);
		}
	}
}
