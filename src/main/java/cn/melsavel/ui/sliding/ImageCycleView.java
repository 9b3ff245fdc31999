/*
 * Shows a paged carousel of images with a row of indicator dots near the bottom, turning one page
 * every four seconds while the view is attached. setImageResources builds one ImageView page and
 * one dot per entry, installs an adapter over those pages and starts the cycle. Page changes from
 * a swipe or from the timer both reach selectDot through the page listener. setDotsResource has to
 * come before setImageResources, because selectDot reads both entries of that array for every dot.
 * The timer runnable reposts itself, and startCycle and detach remove it first, so at most one
 * tick is pending.
 */
package cn.melsavel.ui.sliding;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import cn.melsavel.util.ViewUtil;

/**
 * 轮播图: 一页一张图片, 底部一排圆点跟随当前页, 显示时每隔几秒自动翻到下一页
 */
public class ImageCycleView extends FrameLayout {
	/** 自动翻页间隔(毫秒) */
	private static final int CYCLE_DELAY = 4000;

	private ViewPager mViewPager;
	private LinearLayout mDotsView;
	/**
	 * Starts empty, so selectDot does nothing and the cycle does not start until images are set.
	 */
	private ImageView[] mDots = new ImageView[0];
	/** {选中, 未选中} */
	private int[] mDotsResource;
	private Handler mHandler = new Handler();
	private Runnable mCycleRunnable = new Runnable() {
		@Override
		public void run() {
			// mDots.length doubles as the page count, since there is one dot per page; with 3
			// pages the step from index 2 is (2 + 1) % 3 = 0, back to the first.
			mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mDots.length);
			mHandler.postDelayed(this, CYCLE_DELAY);
		}
	};

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mViewPager = new ViewPager(context);
		addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});

		mDotsView = new LinearLayout(context);
		LayoutParams dotsParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		dotsParams.bottomMargin = ViewUtil.scaleValue(20.0F);
		addView(mDotsView, dotsParams);
	}

	/**
	 * 设置圆点图片: {选中, 未选中}
	 */
	public void setDotsResource(int[] resIds) {
		mDotsResource = resIds;
	}

	/**
	 * 设置轮播的图片: 每张图片由listener.displayImage加载, 点击时回调listener.onImageClick
	 */
	public void setImageResources(ArrayList<ADInfo> infos, final ImageCycleViewListener listener) {
		final List<ImageView> pages = new ArrayList<ImageView>();
		// Dots from an earlier call are removed here, and the array below is replaced, so repeated
		// calls do not pile up dots.
		mDotsView.removeAllViews();
		mDots = new ImageView[infos.size()];
		for (int i = 0; i < infos.size(); i++) {
			final ADInfo info = infos.get(i);
			// Copied to a final local so each click listener reports its own page index.
			final int position = i;
			ImageView page = new ImageView(getContext());
			page.setScaleType(ImageView.ScaleType.CENTER_CROP);
			page.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onImageClick(info, position, v);
				}
			});
			// The listener loads the image into the page during setup; the url may be null if the
			// entry has none.
			listener.displayImage(info.getUrl(), page);
			pages.add(page);

			mDots[i] = new ImageView(getContext());
			LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			dotParams.leftMargin = dotParams.rightMargin = ViewUtil.scaleValue(8.0F);
			mDotsView.addView(mDots[i], dotParams);
		}

		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The prebuilt page itself is returned as the key, which is why isViewFromObject
				// can compare by identity.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Marks the dot for the page the pager shows now, without waiting for a page change.
		selectDot(mViewPager.getCurrentItem());
		startCycle();
	}

	private void selectDot(int position) {
		for (int i = 0; i < mDots.length; i++) {
			mDots[i].setImageResource(i == position ? mDotsResource[0] : mDotsResource[1]);
		}
	}

	private void startCycle() {
		mHandler.removeCallbacks(mCycleRunnable);
		// When not attached, onAttachedToWindow starts the cycle later; with one page or none
		// there is nothing to turn to, and the modulo in the runnable would divide by zero on an
		// empty set.
		if (isAttachedToWindow() && mDots.length > 1) {
			mHandler.postDelayed(mCycleRunnable, CYCLE_DELAY);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startCycle();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removed before the view is detached, so no tick turns the pager of a view that is off
		// screen.
		mHandler.removeCallbacks(mCycleRunnable);
		super.onDetachedFromWindow();
	}
}
