/*
 * Application subclass that, after base startup, initializes the toast and preference helpers with
 * the application context and sets the image-failure placeholder.
 */
package com.belvitec.teachinginhome;

import cn.melsavel.App;
import cn.melsavel.bean.HttpConfig;
import cn.melsavel.util.SPUtil;

import com.belvitec.teachinginhome.dialog.MyToast;

public class MyApp extends App{

	@Override
	public void onCreate() {
		super.onCreate();
		MyToast.init(getApplicationContext());
		
		SPUtil.init(getApplicationContext());
		HttpConfig.showImageOnFail = R.mipmap.app_logo;
	}
}
