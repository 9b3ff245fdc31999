/*
 * Fragment base that forwards signing, navigation and fragment replacement to its host activity.
 * The host must be a BaseActivity because each call casts getActivity() to it. Only replace checks
 * for a detached fragment; the other forwarders assume an attached host. initView and setTitle
 * look up fixed ids inside the fragment's own view.
 */
package com.belvitec.teachinginhome.base;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsavel.util.ViewUtil;

import com.belvitec.teachinginhome.R;

import java.util.Map;

public class BaseFragment extends Fragment {
	
	public boolean isLoadData;
	
	public Map<String, String> signParam(String method){
		return ((BaseActivity)getActivity()).signParam(method);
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
		if(getActivity()!=null)
			((BaseActivity)getActivity()).replace(viewId, fragment, isAddToBack);
	}
	
	public void replace(int viewId, Fragment fragment) {
		replace(viewId, fragment, false);
	}
	
	public void initView(View view){
		// 根据屏幕等比缩放
		ViewUtil.scaleContentView((ViewGroup) view.findViewById(R.id.scale));
	}
	
	public void openActivity(Class<?> cls) {
		((BaseActivity)getActivity()).openActivity(cls);
	}
	public void openActivityForResult(Class<?> cls,int code) {
		((BaseActivity)getActivity()).openActivityForResult(cls,code);
	}

	public void openActivity(Intent intent) {
		((BaseActivity)getActivity()).openActivity(intent);
	}
	
	protected void setTitle(View view,String title) {
		((TextView) view.findViewById(R.id.tv_name)).setText(title);
	}
}
