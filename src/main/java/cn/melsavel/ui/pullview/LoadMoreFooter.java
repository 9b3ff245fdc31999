package cn.melsavel.ui.pullview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melsavel.util.ViewUtil;

/**
 * 加载更多Footer: 一个小进度条和提示文字
 */
public class LoadMoreFooter extends LinearLayout {
	private ProgressBar progressBar;
	private TextView tipsTextView;

	public LoadMoreFooter(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		int padding = ViewUtil.scaleValue(30.0F);
		setPadding(0, padding, 0, padding);

		int size = ViewUtil.scaleValue(40.0F);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(size, size);
		pbParams.rightMargin = ViewUtil.scaleValue(30.0F);
		addView(progressBar, pbParams);

		tipsTextView = new TextView(context);
		tipsTextView.setTextSize(14);
		tipsTextView.setTextColor(Color.rgb(107, 107, 107));
		addView(tipsTextView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setState(1);
	}

	/**
	 * 设置当前状态: 1 加载完毕, 2 正在加载, 3 没有更多数据, 5 压回底部 (同1)
	 */
	public void setState(int state) {
		switch (state) {
		case 2: // 正在加载
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在加载…");
			break;
		case 3: // 没有更多数据
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("没有更多数据了");
			break;
		default: // 1 加载完毕, 5 压回
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("上拉加载更多");
			break;
		}
	}

	public void setFooterHeight(int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = height;
		setLayoutParams(lp);
	}

	public void setTextColor(int color) {
		tipsTextView.setTextColor(color);
	}

	public void setTextSize(int size) {
		tipsTextView.setTextSize(size);
	}

	public void setProgressBarSize(int size) {
		setProgressBarSize(size, size);
	}

	public void setProgressBarSize(int width, int height) {
		ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
		lp.width = width;
		lp.height = height;
		progressBar.setLayoutParams(lp);
	}

	public void setIndeterminateDrawable(Drawable indeterminateDrawable) {
		progressBar.setIndeterminateDrawable(indeterminateDrawable);
	}
}
