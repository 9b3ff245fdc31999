/*
 * A pull-to-refresh header drawn in code: a grey RelativeLayout whose bottom-aligned inner row
 * holds centred tip text. An arrow image and a small progress bar share the spot to the left of
 * that text. setState maps the states 0, 1, 2, 4 and 5 to a tip text, an icon or spinner, and an
 * arrow rotation. A repeated state is ignored. The arrow, success and failure bitmaps are read
 * once from resources beside this class. The remaining methods restyle the text, the spinner and
 * two of the tip strings.
 */
package cn.melsavel.ui.pullview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsavel.util.ViewUtil;

/**
 * 刷新Header
 */
public class RefeshHeader extends RelativeLayout {
	private TextView tipsTextView; // 提示文字
	private ProgressBar progressBar;
	private ImageView arrowImageView;
	private RelativeLayout statusRelativeLayout;
	private Bitmap arrowImage = null; // 箭头Bitmap
	private Bitmap refreshSuccess = null; // 刷新成功Bitmap
	private Bitmap refreshFailed = null; // 刷新失败Bitmap
	private Animation mRotateUpAnim; // 旋转向上动画
	private Animation mRotateDownAnim; // 旋转向下动画

	/**
	 * Milliseconds for each arrow rotation.
	 */
	private final int ROTATE_ANIM_DURATION = 180;

	/**
	 * Both the arrow and the progress bar are sized from this value, so they occupy the same
	 * square.
	 */
	int imageWidth = ViewUtil.scaleValue(40.0F); // 箭头、刷新成功、刷新失败图标的宽度
	int imageHeight = imageWidth; // 箭头、刷新成功、刷新失败图标的高度

	/**
	 * Starting at -1 matches no valid state, so the first setState call always takes effect.
	 */
	private int CURRENT_STATE = -1; // 当前状态, 默认为-1没有状态
	private String initText; // 最顶部下拉的时候显示的提示
	private String refreshingText; // 刷新的时候显示的文字
	private String readyText; // 提示松开刷新的文字
	private String succeedText; // 刷新成功之后显示的文字
	private String failText; // 刷新失败后显示的文字

	public RefeshHeader(Context context) {
		super(context);
		initText = "下拉刷新";
		refreshingText = "正在刷新...";
		readyText = "松开刷新";
		succeedText = "刷新成功";
		failText = "刷新失败";

		initView(context);
	}

	public RefeshHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initText = "下拉刷新";
		refreshingText = "正在刷新...";
		readyText = "松开刷新";
		succeedText = "刷新成功";
		failText = "刷新失败";

		initView(context);
	}

	private void initView(Context context) {
		setBackgroundColor(Color.rgb(225, 225, 225));
		statusRelativeLayout = new RelativeLayout(context);
		int topAndBottomPadding = ViewUtil.scaleValue(60.0F);
		statusRelativeLayout.setPadding(0, topAndBottomPadding, 0, topAndBottomPadding);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Aligning to the bottom keeps the status row on the header's bottom edge whatever height
		// the header is given.
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(statusRelativeLayout, rlParams);

		tipsTextView = new TextView(context);
		// 居中
		tipsTextView.setId(100);
		tipsTextView.setTextSize(14);
		tipsTextView.setText(initText);
		tipsTextView.setTextColor(Color.rgb(107, 107, 107));
		RelativeLayout.LayoutParams tipTvParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tipTvParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusRelativeLayout.addView(tipsTextView, tipTvParams);

		// 刷新进度条
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(imageWidth,
				imageHeight);
		pbParams.addRule(RelativeLayout.LEFT_OF, 100);
		pbParams.addRule(RelativeLayout.CENTER_VERTICAL);
		pbParams.rightMargin = ViewUtil.scaleValue(30.0F);
		statusRelativeLayout.addView(progressBar, pbParams);

		arrowImageView = new ImageView(context);
		// The path is relative to this class's package, because it is resolved through
		// Class.getResourceAsStream.
		arrowImage = BitmapFactory.decodeStream(RefeshHeader.class
				.getResourceAsStream("image/arrow.png"));
		refreshSuccess = BitmapFactory.decodeStream(RefeshHeader.class
				.getResourceAsStream("image/refresh_succeed.png"));
		refreshFailed = BitmapFactory.decodeStream(RefeshHeader.class
				.getResourceAsStream("image/refresh_failed.png"));
		arrowImageView.setImageBitmap(arrowImage); // 箭头图像
		RelativeLayout.LayoutParams arrowImageViewParams = new RelativeLayout.LayoutParams(
				imageWidth, imageHeight);
		arrowImageViewParams.addRule(RelativeLayout.LEFT_OF, 100);
		arrowImageViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		arrowImageViewParams.rightMargin = ViewUtil.scaleValue(30.0F);
		statusRelativeLayout.addView(arrowImageView, arrowImageViewParams);

		// 箭头往上旋转动画
		mRotateUpAnim = new RotateAnimation(0.0f, 180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateUpAnim.setFillAfter(true);
		// 箭头往下旋转动画
		mRotateDownAnim = new RotateAnimation(180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateDownAnim.setFillAfter(true);

		// The header starts with the arrow showing and the spinner hidden.
		progressBar.setVisibility(View.INVISIBLE);
		arrowImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置当前状态, 状态类型 0 还原 1 松开刷新 2 正在刷新 4 刷新成功 5 刷新失败
	 */
	public void setState(int state) {
		if (CURRENT_STATE == state) {
			return;
		}

		// State 2 swaps the arrow for the spinner; every other value, including unlisted ones such
		// as 3, shows the arrow again.
		if (state == 2) {
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}

		// 旋转
		arrowImageView.clearAnimation();
		// Values outside the cases only change visibility and the stored state; the text stays as
		// it was.
		switch (state) {
		case 1: // 松开刷新
			tipsTextView.setText(readyText);
			arrowImageView.startAnimation(mRotateUpAnim);
			break;
		case 2: // 正在刷新
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.setVisibility(View.INVISIBLE);
			tipsTextView.setText(refreshingText);
			break;
		case 4: // 刷新成功
			tipsTextView.setText(succeedText);
			arrowImageView.setImageBitmap(refreshSuccess);
			break;
		case 5: // 刷新失败
			tipsTextView.setText(failText);
			arrowImageView.setImageBitmap(refreshFailed);
			break;
		// The arrow bitmap is restored after 4 or 5 replaced it. The arrow then turns from 180
		// back to 0 degrees.
		case 0: // 还原
			tipsTextView.setText(initText);
			progressBar.setVisibility(View.INVISIBLE);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setImageBitmap(arrowImage);
			arrowImageView.startAnimation(mRotateDownAnim);
			break;
		}

		CURRENT_STATE = state;
	}

	public void setIndeterminateDrawable(Drawable indeterminateDrawable) {
		progressBar.setIndeterminateDrawable(indeterminateDrawable);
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

		// Negative sizes are clamped to 0, so a call of (-5, 20) sets the width to 0 and the
		// height to 20.
		width = width < 0 ? 0 : width;
		height = height < 0 ? 0 : height;

		RelativeLayout.LayoutParams lp = (LayoutParams) progressBar.getLayoutParams();
		lp.height = height;
		lp.width = width;
		progressBar.setLayoutParams(lp);
	}

	/**
	 * The new text appears at once and is reused each time state 0 is entered.
	 */
	public void setIntText(String text) {
		initText = text;
		tipsTextView.setText(initText);
	}

	public void setReadyText(String text) {
		// The text is only stored; it shows the next time setState enters state 1.
		readyText = text;
	}
}
