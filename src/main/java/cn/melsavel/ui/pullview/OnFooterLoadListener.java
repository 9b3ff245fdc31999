package cn.melsavel.ui.pullview;

/**
 * 加载更多监听
 */
public interface OnFooterLoadListener {
	void onLoadMore();
}
