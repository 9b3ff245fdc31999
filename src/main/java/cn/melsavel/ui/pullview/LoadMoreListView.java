/*
 * A ListView that shows a "load more" footer and asks an OnFooterLoadListener for more rows when
 * the user scrolls to the footer or taps it. Scrolling and finger lift call checkLoad, which uses
 * reachBottom. That method compares the last visible position with the adapter count minus the
 * footer. The state field mirrors what LoadMoreFooter displays and stops a second request while
 * one is pending. Callers end a load with finishLoading or setHasMoreData. As a Pullable, it
 * allows pulling down only at the very top and never allows pulling up.
 */
package cn.melsavel.ui.pullview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class LoadMoreListView extends ListView implements Pullable {
	ListAdapter adapter;
	private LoadMoreFooter loadMoreFooter;

	private OnFooterLoadListener mOnLoadListener;
	/**
	 * changeState forwards whatever value it gets to the footer, including 5 from onTouchEvent,
	 * which is not one of the three listed here.
	 */
	private int state = 1; //1表示加载完毕, 2表示正在加载，3表示没有更多数据
	private boolean canLoad = true, autoLoad = true, hasMoreData = true;// 是否可以加载更多, 是否自动加载更多, 是否还有更多数据, 默认均为true
	/**
	 * Stays -1 until reachBottom has read the cached adapter. canPullDown treats 0 as an empty
	 * list.
	 */
	private int dataSize = -1;

	public LoadMoreListView(Context context) {
		super(context);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

		loadMoreFooter = new LoadMoreFooter(context);
		// A tap skips the canLoad and autoLoad checks, so manual loading still works when auto
		// load is off.
		loadMoreFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (state != 2 && hasMoreData && mOnLoadListener != null) {
					load();
				}
			}
		});

		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		loadMoreFooter.setLayoutParams(params);
		// The footer is not selectable and carries no data object.
		addFooterView(loadMoreFooter, null, false);
	}

	/**
	 * 设置是否开启自动加载更多,默认为开启
	 */
	public void enableAutoLoad(boolean enable) {
		this.autoLoad = enable;
	}

	/**
	 * 设置底部是否显示
	 */
	public void setLoadmoreVisible(boolean visible) {
		if (visible) {
			// It is re-added only when no footer is attached, so repeated calls don't stack
			// copies.
			if (getFooterViewsCount() == 0) {
				addFooterView(loadMoreFooter, null, false);
			}
		} else {
			removeFooterView(loadMoreFooter);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_UP:
			canLoad = true;// 手指抬起之后有机会立即加载, 因为有可能处于底部
			checkLoad();// 手指抬起之后要手动的检查一遍是否需要将底部的提示框上移
			break;
		case MotionEvent.ACTION_DOWN:
			canLoad = false;// 开始触摸的时候不能加载更多, 深深的怕突然一松手加载更多
			// Subtracting the first visible position gives the child index of the last visible
			// row. If that child is not the footer and more data exists, state 5 is pushed to the
			// footer.
			if (getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()) != loadMoreFooter
					&& hasMoreData) {// 因为touch的时候, 底部提示框有可能被显示了出来, 即使手指抬起来再显示
									// 就显得有点唐突, 所以把它放下
				changeState(5);
			}
			break;
		}

		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Each scroll step rechecks, so a fling that ends at the footer after the finger is up can
		// start a load.
		checkLoad();
	}

	/**
	 * 检查是否需要加载更多
	 */
	private void checkLoad() {
		if (reachBottom()) {
			// A load starts only with a listener present, no load pending, the finger up, auto
			// load on and more data left.
			if (mOnLoadListener != null && state != 2 && canLoad && autoLoad
					&& hasMoreData) {
				load();
			}
		}
	}

	private void load() {
		// The state is set before the callback, so a checkLoad triggered during or after it sees 2
		// and does not request again.
		changeState(2);
		mOnLoadListener.onLoadMore();
	}

	private void changeState(int state) {
		// The footer is updated only on a real change.
		if (this.state != state) {
			this.state = state;
			loadMoreFooter.setState(state);
		}
	}

	/** 手动将底部提示框压下来 */
	public void finishLoading() {
		changeState(1);
	}

	/** 手动拉动到底部 */
	public void setLoading() {
		changeState(2);
	}

	@Override
	public boolean canPullDown() {

		if (dataSize == 0) {// 没有数据的时候允许下拉
			return true;
		}
		boolean canDown = false;
		if (getFirstVisiblePosition() == 0) {
			// A negative top means the first row is partly scrolled off, so the list is not at its
			// very top.
			if (getChildAt(0) == null || getChildAt(0).getTop() < 0) {
				canDown = false;
			} else {
				canDown = true;
			}
		}

		return canDown;
	}

	/** 设置加载更多监听器 */
	public void setOnLoadListener(OnFooterLoadListener l) {
		this.mOnLoadListener = l;
	}

	/** 判断是否到底 */
	private boolean reachBottom() {
		boolean result = false;

		// The first call only caches the adapter and reports false. Later calls use the cached
		// one.
		if (adapter == null) {
			adapter = getAdapter();
			return result; // 在第一次执行的时候将adapter存起来

		} else {
			// For example, 20 rows plus the footer give a count of 21, so dataSize is 20, which is
			// the footer's position.
			dataSize = adapter.getCount() - 1;// 1为footerView的大小
		}

		if (dataSize == 0) {
			return result;// 如果没有数据就不显示
		}

		int last = getLastVisiblePosition();
		// Requiring !canPullDown rules out a short list whose footer is visible while it still
		// sits at the top.
		if (last == dataSize && !canPullDown()) {
			loadMoreFooter.setVisibility(View.VISIBLE);
			result = true;
		}

		return result;
	}

	public boolean isHasMoreData() {
		return hasMoreData;
	}

	public void setHasMoreData(boolean hasMoreData) {
		this.hasMoreData = hasMoreData;

		// The footer shows state 3 with no more data, or state 1 otherwise.
		if (!hasMoreData) {
			changeState(3);
		} else {
			changeState(1);
		}
	}

	@Override
	public boolean canPullUp() {
		return false;
	}

	/** 设置Footer高度 */
	public void setFooterHeight(int height) {
		loadMoreFooter.setFooterHeight(height);
	}

	/** 设置Footer背景色 */
	public void setFooterBackgroundColor(int color) {
		loadMoreFooter.setBackgroundColor(color);
	}

	/** 设置Footer Text颜色 */
	public void setFooterTextColor(int color) {
		loadMoreFooter.setTextColor(color);
	}

	/** 设置Footer Text的Size */
	public void setFooterTextSize(int size) {
		loadMoreFooter.setTextSize(size);
	}

	/** 设置Footer ProgressBar大小 */
	public void setFooterProgressBarSize(int size) {
		loadMoreFooter.setProgressBarSize(size);
	}

	/** 设置Footer ProgressBar大小 */
	public void setFooterProgressBarSize(int width, int height) {
		loadMoreFooter.setProgressBarSize(width, height);
	}

	/** 设置Footer Progress Drawable */
	public void setFooterProgressDrawable(Drawable indeterminateDrawable) {
		loadMoreFooter.setIndeterminateDrawable(indeterminateDrawable);
	}

}
