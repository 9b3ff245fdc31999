/*
 * Shared activity base that adds app-wide behaviour on top of the HTTP-capable base class. This
 * includes a lazily created custom dialog, a back-key exit prompt, retry of failed requests,
 * signed request parameters, navigation and fragment helpers, and login and forced-logout checks.
 * getDialog is the single source of the dialog, so the back-key, retry, status and onDestroy paths
 * all share one instance per activity. signParam builds the time-and-hash map that getParams can
 * then wrap as a single JSON text field.
 */
package com.belvitec.teachinginhome.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.melsavel.dialog.BaseDialog;
import cn.melsavel.dialog.ClickListener;
import cn.melsavel.net.BaseHttpActivity;
import cn.melsavel.net.toolbox.CallBack;
import cn.melsavel.util.ViewUtil;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyDialog;
import com.belvitec.teachinginhome.ui.login.LoginStartAct;
import com.belvitec.teachinginhome.ui.login.SingleLoginStartAct;
import com.belvitec.teachinginhome.util.MD5Util;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基类Activity
 * 
 */
public class BaseActivity extends BaseHttpActivity {

	/**
	 * Resets the configuration to defaults before every return, so user settings such as font
	 * scale do not alter resources; each call rebuilds and reapplies it.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	/**
	 * Any back press opens the exit dialog instead of leaving. Other keys return false without
	 * calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandle = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((MyDialog) getDialog()).showExit().setOnClickView(R.id.btn_sure, new ClickListener() {

				@Override
				public void onClick(View v) {
					finish();
					// Killing the process after finish ends every activity and all static state,
					// such as the User fields, not just this screen.
					android.os.Process.killProcess(android.os.Process.myPid());  
					System.exit(0);  
				}
			});
			isHandle = true;
		}
		return isHandle;
	}
	
	@Override
	public BaseDialog getDialog() {
		// Created on first use and reused afterwards, so every dialog call on this activity shares
		// one instance.
		if (dialog != null)
			return dialog;
		else {
			dialog = new MyDialog(this);
			return dialog;
		}
	}

	@Override
	public void netErrorDialog(final int method, final int jsonType, final String url, final Map<String, String> params, ArrayList<String> keys,
			final String dialogMsg, final CallBack callBack, String failureMsg) {
		// The confirm button repeats the request as a POST only when params exist and jsonType is
		// 2; otherwise it repeats it as a GET on the same url, so a null-params call is retried as
		// GET.
		getDialog().showCancleAndSure(BaseDialog.titleError, failureMsg, BaseDialog.leftBtnText, BaseDialog.rightBtnText).setOnClickView(R.id.btn_sure, new ClickListener() {

			@Override
			public void onClick(View v) {
				// 2 表示以POST方式提交
				if (params != null && jsonType == 2) {
					sendPost(url, params, dialogMsg, callBack);
				} else {
					sendGet(url, dialogMsg, callBack);
				}
			}
		});
	}

	/**
	 * 将参数封装为json字符串
	 * 
	 * @param params
	 * @return
	 */
	public ArrayMap<String, String> getParams(Map<String, String> params) {
		// Returns a new map holding the whole input map as JSON text under the single key parms,
		// e.g. time, code and method become parms mapped to one JSON object of those three fields.
		params.put("method", params.get("method"));
		JSONObject json = new JSONObject(params);
		ArrayMap<String, String> params2 = new ArrayMap<String, String>();
		params2.put("parms", json.toString());
		Log.e("============", params2.toString());
		return params2;
	}

	public Map<String, String> signParam(String method) {
		// Each request carries the current millisecond time and code = MD5 of time + method + the
		// fixed suffix Tutors; e.g. time 1000 and method login hash the text 1000loginTutors.
		// Callers add their own fields to the returned map.
		String time = System.currentTimeMillis() + "";
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("time", time);
		params.put("code", MD5Util.convertToMD5(time + method + "Tutors"));
		params.put("method", method);
		return params;
	}

	/***************************************** 公共方法 *****************************************/

	public void openActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}

	public void openActivity(Intent intent) {
		startActivity(intent);
	}

	public void openActivityForResult(Class<?> cls, int requestCode) {
		Intent intent = new Intent(this, cls);
		startActivityForResult(intent, requestCode);
	}

	public void openActivityForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Fragment替换操作
	 * 
	 * @param viewId
	 *            放置的容器Id
	 * @param fragment
	 *            放置的Fragment实例
	 */
	public void replace(int viewId, Fragment fragment, boolean isAddToBack) {
		FragmentTransaction mFragmentTransaction;

		// commitAllowingStateLoss lets the swap run even after state has been saved, accepting
		// that the change can be lost on restore; isAddToBack only records it on the back stack.
		mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		mFragmentTransaction.replace(viewId, fragment);
		if (isAddToBack) {
			mFragmentTransaction.addToBackStack(null);
		}
		mFragmentTransaction.commitAllowingStateLoss();
	}
	
	public boolean isLogin(){
		// Only a null id counts as logged out; the login screen is then opened and false returned.
		if(User.id == null){
			openActivity(LoginStartAct.class);
			return false;
		}else
			return true;
	}
	
	
	public void initView() {
		// 根据屏幕等比缩放
		ViewUtil.scaleContentView((ViewGroup) findView(R.id.scale));
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses a showing dialog before destruction so it is not left attached to a finished
		// window.
		if(getDialog().isShowing()){
			getDialog().dismiss();
		}
		super.onDestroy();
	}
	
	/** 被踢下线判断，status等于100为被踢下线 */
	public boolean isStauts(JSONObject json){
		// Status 100 shows the server message in a dialog that cannot be cancelled; its button
		// opens the single-login start screen and closes this one. A missing or non-integer status
		// is printed and treated as not kicked out.
		try {
			if(json.getInt("status") == 100){
				getDialog()
				.showCancle(json.getString("msg"))
				.setOnClickView(R.id.btn_mid, new ClickListener() {
					
					@Override
					public void onClick(View v) {
						openActivity(SingleLoginStartAct.class);
						finish();
					}
				}).setCancelable(false);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

}
