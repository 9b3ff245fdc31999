/*
 * Hides the soft keyboard by asking the input method manager to close input for the window that
 * the given view is attached to.
 */
package cn.melsavel.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SystemUtil {

	/**
	 * 隐藏软键盘
	 * @param ctx Context
	 * @param view 当前窗口中的任一view
	 */
	public static void hideSoftInput(Context ctx, View view) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
