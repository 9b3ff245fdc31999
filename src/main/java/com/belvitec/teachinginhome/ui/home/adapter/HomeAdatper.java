/*
 * Binds each row of string fields to a list item: an avatar loaded by URL, text fields for title,
 * name, subject, school and price, and a certificate badge. Tapping the phone view opens a confirm
 * dialog, but only when the hosting activity reports a logged-in user. The dialog's confirm button
 * places a call to the row's number. The adapter's context must be a BaseActivity, since the click
 * handler casts it to reach login state and the dialog.
 */
package com.belvitec.teachinginhome.ui.home.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.adapter.ViewHolder;
import cn.melsavel.dialog.ClickListener;
import cn.melsavel.util.ImageUtil;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseActivity;
import com.belvitec.teachinginhome.view.RoundImageView;

import java.util.List;
import java.util.Map;

public class HomeAdatper extends CommonAdapter<Map<String, String>> {

	public HomeAdatper(Context context, List<Map<String, String>> list,
			int itemLayoutId) {
		super(context, list, itemLayoutId, true);
	}

	@Override
	public void getView(ViewHolder holder, final Map<String, String> item, int pos) {
		RoundImageView niv_pic = (RoundImageView) holder.getView(R.id.iv_pic);// 头像
		// Default and error images are both the app logo, so a row without an avatar, or one whose
		// load fails, shows the logo.
		niv_pic.setDefaultImageResId(R.mipmap.app_logo);
		niv_pic.setErrorImageResId(R.mipmap.app_logo);
		// The row holds only a path, so the server prefix is joined in front before the shared
		// image loader fetches it.
		niv_pic.setImageUrl(" http://tutors.example" + item.get("te_headurl"),
				ImageUtil.getImageLoader());

		holder.setText(R.id.tv_title, item.get("tc_title"));// 标题
		holder.setText(R.id.tv_name, item.get("te_name"));// 姓名
		holder.setText(R.id.tv_course, item.get("itmename"));// 科目
		holder.setText(R.id.tv_address, item.get("te_school"));// 学校

		holder.getView(R.id.tv_phone).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// When not logged in, the tap does nothing here.
						if (((BaseActivity) mContext).isLogin()) {
							((BaseActivity) mContext).getDialog()
									.showCancleAndSure("提示信息",
											item.get("te_phone"), "取消", "拨打")
									.setOnClickView(R.id.btn_sure,
											new ClickListener() {

												@Override
												public void onClick(View view) {
													// ACTION_CALL dials at once without the system
													// dialer's confirmation, which is why the dialog
													// showing the number comes first; Android requires
													// the CALL_PHONE permission for it.
													Intent i = new Intent(
															Intent.ACTION_CALL,
															Uri.parse("tel:"
																	+ item.get("te_phone")));
													mContext.startActivity(i);
												}
											});
						}
					}
				});

		holder.setText(R.id.tv_price, "￥" + item.get("tc_price"));// 价格

		View fl_certificate = holder.getView(R.id.fl_certificate);// 认证
		// The badge shows only when the status equals "2". Both branches set visibility, so a
		// recycled row view never keeps the previous row's badge.
		if (item.get("te_unlinestatus").equals("2"))
			fl_certificate.setVisibility(View.VISIBLE);
		else
			fl_certificate.setVisibility(View.GONE);
	}
}
