package cn.melsavel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.melsavel.util.InflateUtil;

import com.belvitec.teachinginhome.R;

/**
 * 通用对话框：加载、单按钮、双按钮。
 * One instance is reused: every show* sets its layout anew, so listeners of an earlier show are
 * gone, each button only dismisses until setOnClickView gives it a listener, and the dialog is
 * cancelable again.
 */
public class BaseDialog extends Dialog {

	/** 网络请求失败时的提示 */
	public static String msgError = "网络错误";
	public static String titleError = "提示";
	public static String leftBtnText = "取消";
	public static String rightBtnText = "重试";

	public BaseDialog(Context context) {
		super(context, R.style.Dialog);
	}

	/**
	 * 加载中
	 * @param msg 提示文字
	 */
	public BaseDialog showLoading(String msg) {
		setView(R.layout.dialog_loading);
		((TextView) findViewById(R.id.tipTextView)).setText(msg);
		return showDialog();
	}

	/**
	 * 没有网络
	 */
	public void showNoNetWork() {
		showCancle("网络不可用，请检查网络设置");
	}

	/**
	 * 单按钮对话框
	 * @param msg 提示内容
	 */
	public BaseDialog showCancle(String msg) {
		setView(R.layout.dialog_msg_one);
		((TextView) findViewById(R.id.tv_dialog_title)).setText("提示");
		((TextView) findViewById(R.id.tv_dialog_msg)).setText(msg);
		((TextView) findViewById(R.id.btn_mid)).setText("确定");
		setOnClickView(R.id.btn_mid, null);
		return showDialog();
	}

	/**
	 * 双按钮对话框，左边R.id.btn_cancle，右边R.id.btn_sure
	 */
	public BaseDialog showCancleAndSure(String title, String msg, String leftBtnText, String rightBtnText) {
		setView(R.layout.dialog_msg_two);
		((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
		((TextView) findViewById(R.id.tv_dialog_msg)).setText(msg);
		((TextView) findViewById(R.id.btn_cancle)).setText(leftBtnText);
		((TextView) findViewById(R.id.btn_sure)).setText(rightBtnText);
		setOnClickView(R.id.btn_cancle, null);
		setOnClickView(R.id.btn_sure, null);
		return showDialog();
	}

	/**
	 * 点击对话框中的view：先关闭对话框，再回调
	 * @param viewId 当前布局中的id
	 * @param l 可为null，只关闭
	 */
	public BaseDialog setOnClickView(int viewId, final ClickListener l) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissed first, so a listener may show this same dialog again.
				dismiss();
				if (l != null)
					l.onClick(v);
			}
		});
		return this;
	}

	private void setView(int layoutId) {
		setContentView(InflateUtil.inflater(getContext(), layoutId));
	}

	private BaseDialog showDialog() {
		setCancelable(true);
		show();
		return this;
	}
}
