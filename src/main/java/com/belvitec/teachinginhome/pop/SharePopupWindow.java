/*
 * Full-width, wrap-content share popup inflated from its own layout. Both share items close the
 * popup first and then pass the clicked view to the caller's listener, which can tell them apart
 * by id. Cancel only closes it.
 */
package com.belvitec.teachinginhome.pop;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.belvitec.teachinginhome.R;

/**
 * 分享弹窗：微信好友、朋友圈、取消
 */
public class SharePopupWindow extends PopupWindow {

	private View mMenuView;

	/**
	 * @param itemsOnClick 点击微信好友(R.id.ll_wechat)或朋友圈(R.id.ll_wechatpan)时回调
	 */
	public SharePopupWindow(Context context, final View.OnClickListener itemsOnClick) {
		super(context);
		mMenuView = LayoutInflater.from(context).inflate(R.layout.popupwindow_alert_dialog, null);

		View.OnClickListener itemClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses before the callback, so the caller's code runs with the popup already
				// closed.
				dismiss();
				itemsOnClick.onClick(v);
			}
		};
		mMenuView.findViewById(R.id.ll_wechat).setOnClickListener(itemClick);
		mMenuView.findViewById(R.id.ll_wechatpan).setOnClickListener(itemClick);
		mMenuView.findViewById(R.id.ll_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(mMenuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup take key events such as back.
		setFocusable(true);
		// 点击弹窗外部关闭
		setOutsideTouchable(true);
		// A background drawable is set so that outside touches and back can close the popup. The
		// fully transparent color leaves the layout's own look unchanged.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
	}
}
