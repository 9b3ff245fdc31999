package cn.melsavel.dialog;

import android.view.View;

/**
 * Click on a view of a BaseDialog; the dialog is dismissed before it runs.
 */
public interface ClickListener {
	void onClick(View v);
}
