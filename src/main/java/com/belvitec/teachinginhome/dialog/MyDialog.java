/*
 * Adds an exit confirmation to the base dialog by filling its title, message and two buttons, and
 * returns what showCancleAndSure returns.
 */
package com.belvitec.teachinginhome.dialog;

import android.content.Context;

import cn.melsavel.dialog.BaseDialog;

/**
 * App对话框
 */
public class MyDialog extends BaseDialog {

	public MyDialog(Context context) {
		super(context);
	}

	/**
	 * 退出提示，确定按钮为R.id.btn_sure
	 */
	public BaseDialog showExit() {
		return showCancleAndSure("提示", "确定要退出吗？", "取消", "确定");
	}
}
