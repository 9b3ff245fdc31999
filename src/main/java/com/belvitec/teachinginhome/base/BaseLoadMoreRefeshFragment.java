/*
 * Pull-to-refresh list fragment base. initView binds the list and refresh layout by fixed ids and
 * registers this fragment for header refresh and footer load events, and both events call the
 * subclass's getData. currentPage is the page to fetch, allDatas collects rows, and adapter is
 * left for subclasses to set.
 */
package com.belvitec.teachinginhome.base;

import android.view.View;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.ui.pullview.LoadMoreListView;
import cn.melsavel.ui.pullview.OnFooterLoadListener;
import cn.melsavel.ui.pullview.OnHeaderRefreshListener;
import cn.melsavel.ui.pullview.PullToRefreshLayout;

import com.belvitec.teachinginhome.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseLoadMoreRefeshFragment extends BaseFragment
		implements OnHeaderRefreshListener, OnFooterLoadListener {

	protected LoadMoreListView lm_list;
	protected PullToRefreshLayout ptv_layout;
	protected List<Map<String, String>> allDatas = new ArrayList<Map<String, String>>();
	protected CommonAdapter adapter;
	/**
	 * Pages count from 1; load-more increments before fetching, e.g. from 1 to 2.
	 */
	protected int currentPage = 1;
	protected ArrayList<String> keys = new ArrayList<String>();
	protected boolean isLoadMore;

	public void initView(View view) {
		super.initView(view);
		lm_list = (LoadMoreListView) view.findViewById(R.id.lm_list);
		lm_list.setFooterBackgroundColor(getResources().getColor(R.color.white));
		ptv_layout = (PullToRefreshLayout) view.findViewById(R.id.ptv_layout);
		ptv_layout.setHeaderBackgroundColor(getResources().getColor(R.color.white));
		ptv_layout.setOnRefreshListener(this);
		lm_list.setOnLoadListener(this);
	}

	@Override
	public void onLoadMore() {
		currentPage++;
		getData();
	}

	@Override
	public void onRefresh() {
		// Refresh restarts at page 1 and marks the list as having no more data before fetching;
		// allDatas is not cleared here.
		currentPage = 1;
		isLoadMore = false;
		if (lm_list != null) {
			lm_list.setHasMoreData(false);
		}
		getData();
	}

	protected void initListStatus() {
		// Does nothing until an adapter exists; otherwise it empties the rows, redraws the empty
		// list and resets paging.
		if (adapter != null) {
			currentPage = 1;
			allDatas.clear();
			adapter.notifyDataSetChanged();
			isLoadMore = false;
		}
	}

	protected abstract void getData();

}
