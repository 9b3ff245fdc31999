/*
 * Inflates a layout and, unless told otherwise, rescales it through ViewUtil, choosing container
 * or single-view scaling by the inflated view's type.
 */
package cn.melsavel.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class InflateUtil {
	public static View inflater(Context ctx, int layout, ViewGroup root, boolean isScale){
		// With a non-null root the layout is attached, and the root itself is returned and scaled.
		View view = LayoutInflater.from(ctx).inflate(layout, root);
		if (isScale){
			if (view instanceof ViewGroup)
				ViewUtil.scaleContentView((ViewGroup) view);
			else
				ViewUtil.scaleView(view);
		}
		return view;
	}
	public static View inflater(Context ctx, int layout){
		return inflater(ctx, layout, null, true);
	}
	public static View inflater(Context ctx, int layout, ViewGroup root){
		return inflater(ctx, layout, root, true);
	}
}
