/*
 * Shows a paged list of the teacher's received evaluations, loaded five at a time from the server.
 * Pull-to-refresh resets to page 1 and the list footer loads the next page. Both go through
 * initData, whose callback turns the response's "data" array into maps keyed by keys and adds them
 * to allDatas, which ScoreAdapter renders. currentPage is the shared state that decides whether a
 * response replaces the list or extends it. Rows without a reply offer a button that opens
 * ReplySrcoeAct for that evaluation.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.adapter.ViewHolder;
import cn.melsavel.bean.MyDevice;
import cn.melsavel.ui.pullview.LoadMoreListView;
import cn.melsavel.ui.pullview.OnFooterLoadListener;
import cn.melsavel.ui.pullview.OnHeaderRefreshListener;
import cn.melsavel.ui.pullview.PullToRefreshLayout;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.listener.RequestCallBack;
import com.belvitec.teachinginhome.util.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**  我的评价
 */
public class TeacherScoreAct extends BaseBackActivity implements OnHeaderRefreshListener, OnFooterLoadListener{

	private PullToRefreshLayout ptv_layout;
	private LoadMoreListView lm_list;
	private List<Map<String, String>> allDatas = new ArrayList<Map<String,String>>();
	private ScoreAdapter adapter;
	/**
	 * Starts at 1; onRefresh resets it to 1 and onLoadMore adds one before each request, so page 1
	 * replaces allDatas and any later page appends to it.
	 */
	int currentPage = 1;
	private TextView tv_message_show;
	/**
	 * Field names read from each JSON item when the response is parsed; ScoreAdapter reads the
	 * same names, so a new row field must be added here too.
	 */
	ArrayList<String> keys = new ArrayList<String>();
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score_listview);
		setTitle("我的评价");
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		lm_list = (LoadMoreListView) findViewById(R.id.lm_list);
		lm_list.setFooterBackgroundColor(getResources().getColor(R.color.white));
		ptv_layout = (PullToRefreshLayout) findViewById(R.id.ptv_layout);
		ptv_layout.setHeaderBackgroundColor(getResources().getColor(R.color.white));
		ptv_layout.setOnRefreshListener(this);
		lm_list.setOnLoadListener(this);
		keys.add("st_name");
		keys.add("tm_time");
		keys.add("tm_star");
		keys.add("tm_comment");
		keys.add("tm_id");
		keys.add("back");
		initData();
		tv_message_show = (TextView) findViewById(R.id.tv_message_show);
	}


	/**
	 * 获取老师评价
	 */
	private void initData(){
		// The request asks for 5 items of page currentPage, so the page-2 request covers items 6
		// to 10.
		Map mPar = signParam("getTeaComment");
		mPar.put("count", "5");
		mPar.put("uid",User.id);
		mPar.put("page",currentPage);
		mPar.put("imei", MyDevice.IMEI);
		mPar.put("workerid", User.id);
		sendPost(" http://api.example/index.php/Home/index/index",getParams(mPar), new RequestCallBack() {
			@Override
			public void obj(JSONObject jObj) {
				// The data is parsed only when isStauts returns false; either way the refresh
				// header is finished below.
				if (!isStauts(jObj)) {
						try {
							JSONArray jScore = jObj.getJSONArray("data");
							if (jScore.length()>0) {
								tv_message_show.setVisibility(View.GONE);
							ArrayList<Map<String, String>> data = paseJson2List(keys,jScore);
							// On a refresh the old rows are dropped first; without this, pulling
							// down would show every row twice.
							if(currentPage==1) allDatas.clear();
							allDatas.addAll(data);
							// The first non-empty response creates the adapter over allDatas;
							// later ones only notify it and end the footer's loading state.
							if (adapter == null) {
								adapter = new ScoreAdapter(TeacherScoreAct.this, allDatas, R.layout.item_teacher_score_list);
								lm_list.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
								lm_list.finishLoading();
							}
							} else {
								// An empty first page shows the "no evaluations" text; an empty
								// later page only tells the footer there is nothing more to load.
								if (currentPage == 1) {
									tv_message_show.setText("暂无任何评价");
									tv_message_show.setVisibility(View.VISIBLE);
								}
								lm_list.setHasMoreData(false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				ptv_layout.finishRefresh(4);
			}
		});
	}
	
	public class ScoreAdapter extends CommonAdapter<Map<String, String>> {

		public ScoreAdapter(Context context, List<Map<String, String>> list, int itemLayoutId) {
			super(context, list, itemLayoutId,true);
		}

		@Override
		public void getView(final ViewHolder viewHolder, 
				final Map<String, String> map, int position) {
			viewHolder.setText(R.id.tv_teacher_score_name, map.get("st_name"));
			viewHolder.setText(R.id.tv_teacher_score_context, map.get("tm_comment"));
			viewHolder.setText(R.id.tv_teacher_score_time,DateUtil.times(map.get("tm_time")));
			((RatingBar)viewHolder.getView(R.id.ratingbar)).setRating(Integer.parseInt(map.get("tm_star")));
			// An empty "back" means the evaluation has no reply yet, so the reply button is shown;
			// otherwise "back" holds a JSON object whose tm_comment is the reply text.
			if(TextUtils.isEmpty(map.get("back"))){
				viewHolder.getView(R.id.btn_reply).setVisibility(View.VISIBLE);
				viewHolder.getView(R.id.v_show).setVisibility(View.GONE);
				viewHolder.getView(R.id.tv_reply).setVisibility(View.GONE);
				viewHolder.getView(R.id.btn_reply).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TeacherScoreAct.this, ReplySrcoeAct.class);
						// The evaluation id travels under the key "tmid" to the reply screen.
						intent.putExtra("tmid", map.get("tm_id"));
						openActivity(intent);
					}
				});
			} else {
				viewHolder.getView(R.id.btn_reply).setVisibility(View.GONE);
				viewHolder.getView(R.id.v_show).setVisibility(View.VISIBLE);
				viewHolder.getView(R.id.tv_reply).setVisibility(View.VISIBLE);
				try {
					JSONObject object = new JSONObject(map.get("back"));
					viewHolder.setText(R.id.tv_reply, "回复："+object.getString("tm_comment"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}


	@Override
	public void onRefresh() {
		// setHasMoreData(true) undoes the false set by an earlier empty page, so the footer can
		// load again after a refresh.
		currentPage = 1;
		if (lm_list!=null) {
			lm_list.setHasMoreData(true);
		}
		initData();
	}

	@Override
	public void onLoadMore() {
		currentPage++;
		initData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading from page 1 on each resume makes a reply just sent from ReplySrcoeAct show on
		// its row.
		onRefresh();
	}
}
