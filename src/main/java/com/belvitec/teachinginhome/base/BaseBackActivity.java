/*
 * Activity base for screens with a back button. On resume it inserts an image button into the page
 * head if none has been added yet. That button and the back key both call closeActivity instead of
 * showing the parent's exit prompt. Subclasses may set backImageResId before the first resume to
 * change the icon, or override closeActivity to change what back does.
 */
package com.belvitec.teachinginhome.base;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsavel.util.SystemUtil;

import com.belvitec.teachinginhome.R;

/**
 * 基类Activity，带返回按钮
 * 
 */
public abstract class BaseBackActivity extends BaseActivity {

	public ImageButton btn_back;
	public RelativeLayout pageHead;
	/**
	 * Zero selects the default arrow icon.
	 */
	public int backImageResId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	protected void setTitle(String title) {
		((TextView) findViewById(R.id.tv_name)).setText(title);
	}

	/**
	 * 得到返回按钮按钮
	 * 
	 * @return ImageButton
	 */
	public ImageButton addBackBtn() {
		// Returns null when the layout has no page head; pageHead then stays null, so every
		// onResume tries again.
		pageHead = (RelativeLayout) findView(R.id.rl_page_head);
		if (pageHead != null) {
			btn_back = new ImageButton(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			btn_back.setLayoutParams(layoutParams);
			RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Fixed 30 px side padding widens the tap area, and clearing the background leaves
			// only the icon visible.
			btn_back.setPadding(30, 0, 30, 0);
			btn_back.setBackgroundDrawable(null);
			if (backImageResId == 0)
				btn_back.setImageResource(R.mipmap.arrow_back);
			else
				btn_back.setImageResource(backImageResId);

			pageHead.addView(btn_back, layoutParams2);

			btn_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SystemUtil.hideSoftInput(BaseBackActivity.this, v);
					closeActivity();
				}
			});
		}
		return btn_back;
	}

	/**
	 * Replaces the parent's exit prompt: back only closes this screen, and other keys return
	 * false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandle = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			isHandle = true;
		}
		return isHandle;
	}

	public void closeActivity() {
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (pageHead == null) {

			addBackBtn();
		}
	}

}
