/*
 * Stacks a fragment ViewPager above a row of equal-width text tabs, each with an icon above its
 * text. addItemViews builds the tabs and the adapter. Clicking a tab sets the pager's page, and
 * the pager's page-selected callback stores the index in mSelected and repaints every tab through
 * updateTabs. Each style setter only stores its value and repaints, so it can be called before or
 * after addItemViews; until tabs exist the repaint loop does nothing. The drawable list holds two
 * entries per tab, unselected then selected.
 */
package cn.melsavel.ui.sliding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部标签页: 上方是放Fragment的ViewPager, 下方一排标签(文字加上方图片), 点击标签切换页面
 */
public class TabBottomView extends LinearLayout {
	private SlidingViewPager mViewPager;
	private LinearLayout mTabsView;
	private List<TextView> mTabs = new ArrayList<TextView>();
	/** 每个标签两张: 未选中, 选中 */
	private List<Drawable> mDrawables;
	/**
	 * Index of the highlighted tab. It starts at 0, so the first tab is drawn selected, which
	 * matches the pager's first page.
	 */
	private int mSelected;
	private int mTextSize = 30;
	private int mTextColor = Color.GRAY;
	private int mSelectColor = Color.BLACK;
	private int mBackgroundResId, mSelectBackgroundResId;
	/** 图片的边界, null时用图片自身大小 */
	private int[] mDrawableBounds;
	/**
	 * Starts as four zeros, so tabs get no padding until setTabPadding is called.
	 */
	private int[] mTabPadding = new int[4];

	public TabBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mViewPager = new SlidingViewPager(context);
		// FragmentPagerAdapter tags its fragments with the pager's id.
		mViewPager.setId(View.generateViewId());
		// Height 0 with weight 1 gives the pager all the height that is left after the tab row
		// measures its wrap-content height.
		addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mSelected = position;
				updateTabs();
			}
		});

		mTabsView = new LinearLayout(context);
		mTabsView.setOrientation(HORIZONTAL);
		addView(mTabsView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	/** false时不能左右滑动切换页面 */
	public void setSlidingEnabled(boolean enabled) {
		mViewPager.slidingEnabled = enabled;
	}

	/** 文字大小(px) */
	public void setTabTextSize(int size) {
		mTextSize = size;
		updateTabs();
	}

	/** 未选中文字颜色, 传颜色资源id */
	public void setTabTextColor(int colorResId) {
		mTextColor = getResources().getColor(colorResId);
		updateTabs();
	}

	/** 选中文字颜色, 传颜色值 */
	public void setTabSelectColor(int color) {
		mSelectColor = color;
		updateTabs();
	}

	public void setTabBackgroundResource(int resId) {
		mBackgroundResId = resId;
		updateTabs();
	}

	public void setTabSelectBackgroundResource(int resId) {
		mSelectBackgroundResId = resId;
		updateTabs();
	}

	public void setTabCompoundDrawablesBounds(int left, int top, int right, int bottom) {
		mDrawableBounds = new int[] { left, top, right, bottom };
		updateTabs();
	}

	public void setTabPadding(int left, int top, int right, int bottom) {
		mTabPadding = new int[] { left, top, right, bottom };
		updateTabs();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPager.addOnPageChangeListener(listener);
	}

	public void setCurrentItem(int item) {
		// Jumps without the scroll animation; the page-selected callback then moves the highlight.
		// This still works while sliding is disabled, because only touch handling is switched off.
		mViewPager.setCurrentItem(item, false);
	}

	/**
	 * 添加标签和页面: drawables每个标签两张, 依次为未选中、选中
	 */
	public void addItemViews(List<String> tabTexts, final List<Fragment> fragments,
			List<Drawable> drawables) {
		// The list is kept by reference, and updateTabs later sets bounds on these Drawable
		// objects themselves. Each call appends tabs after any that already exist and replaces the
		// adapter.
		mDrawables = drawables;
		for (int i = 0; i < tabTexts.size(); i++) {
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setText(tabTexts.get(i));
			final int index = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(index);
				}
			});
			// Width 0 with weight 1 splits the row evenly between the tabs.
			mTabsView.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			mTabs.add(tab);
		}
		// The view's context must be a FragmentActivity; any other context makes this cast throw
		// ClassCastException.
		mViewPager.setAdapter(new FragmentPagerAdapter(
				((FragmentActivity) getContext()).getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}

			@Override
			public int getCount() {
				return fragments.size();
			}
		});
		updateTabs();
	}

	/**
	 * Reapplies every style value to every tab. For example, with tab 2 selected, tab 2 takes
	 * drawable 5 and tab 1 takes drawable 2, so the list needs twice as many entries as there are
	 * tabs.
	 */
	private void updateTabs() {
		for (int i = 0; i < mTabs.size(); i++) {
			TextView tab = mTabs.get(i);
			boolean selected = i == mSelected;
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			tab.setTextColor(selected ? mSelectColor : mTextColor);
			tab.setBackgroundResource(selected ? mSelectBackgroundResId : mBackgroundResId);
			Drawable drawable = mDrawables.get(i * 2 + (selected ? 1 : 0));
			// setCompoundDrawables draws with whatever bounds the drawable already has, so bounds
			// are set in both branches. A drawable whose bounds were never set has empty bounds
			// and would not show.
			if (mDrawableBounds != null) {
				drawable.setBounds(mDrawableBounds[0], mDrawableBounds[1], mDrawableBounds[2],
						mDrawableBounds[3]);
			} else {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
			}
			tab.setCompoundDrawables(null, drawable, null, null);
			tab.setPadding(mTabPadding[0], mTabPadding[1], mTabPadding[2], mTabPadding[3]);
		}
	}

	/** ViewPager whose swiping can be turned off. */
	private static class SlidingViewPager extends ViewPager {
		/**
		 * When false, both touch methods below return false without running ViewPager's own
		 * handling, so drags are neither taken from child views nor turn pages.
		 */
		boolean slidingEnabled = true;

		SlidingViewPager(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return slidingEnabled && super.onInterceptTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return slidingEnabled && super.onTouchEvent(ev);
		}
	}
}
