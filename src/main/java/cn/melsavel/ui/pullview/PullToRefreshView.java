package cn.melsavel.ui.pullview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

/**
 * 下拉刷新、上拉加载更多的布局: 在PullToRefreshLayout的基础上, 内容下方加一个LoadMoreFooter.
 * 内容在底部时手指上拉超过Footer高度后松开, 或列表滚动到最后一行停下, 即加载更多.
 */
public class PullToRefreshView extends PullToRefreshLayout {
	private LoadMoreFooter mFooter;
	private boolean mLoading;
	private OnFooterLoadListener mFooterLoadListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFooter = new LoadMoreFooter(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		if (mContent instanceof AbsListView) {
			((AbsListView) mContent).setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == SCROLL_STATE_IDLE && canContentPullUp()) {
						load();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
		}
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		setOnRefreshListener(listener);
	}

	public void setOnFooterLoadListener(OnFooterLoadListener listener) {
		mFooterLoadListener = listener;
	}

	/** 下拉刷新完毕 */
	public void onHeaderRefreshFinish() {
		finishRefresh(4);
	}

	/** 加载更多完毕 */
	public void onFooterLoadFinish() {
		if (!mLoading) {
			return;
		}
		mLoading = false;
		mFooter.setState(1);
		setOffset(0);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		int top = mContent.getBottom();
		mFooter.layout(0, top, getWidth(), top + mFooter.getMeasuredHeight());
	}

	@Override
	protected boolean canContentPullDown() {
		return !mLoading && super.canContentPullDown();
	}

	@Override
	protected boolean canContentPullUp() {
		if (mLoading || mRefreshing || mFooterLoadListener == null) {
			return false;
		}
		if (mContent instanceof Pullable) {
			return ((Pullable) mContent).canPullUp();
		}
		return !mContent.canScrollVertically(1);
	}

	@Override
	protected void onPullUp(int offset) {
		setOffset(offset);
	}

	@Override
	protected void onReleaseUp() {
		if (-mOffset >= mFooter.getMeasuredHeight()) {
			load();
		} else {
			setOffset(0);
		}
	}

	private void load() {
		mLoading = true;
		mFooter.setState(2);
		setOffset(-mFooter.getMeasuredHeight());
		mFooterLoadListener.onLoadMore();
	}
}
