/*
 * Lists the user's favourited teachers page by page with the "getCollectList" action, five per
 * page. A tap on a row opens the teacher's detail, and a swipe reveals a delete button. onRefresh
 * and onLoadMore set currentPage and call initData with a flag that decides whether the result
 * replaces or extends allDatas, the list shared with CollectAdapter. A delete posts
 * "cancleCollect" with the row's cl_id. It removes the row locally only after the server reports
 * success. An empty first page shows a no-favourites message.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;
import cn.melsavel.ui.pullview.OnFooterLoadListener;
import cn.melsavel.ui.pullview.OnHeaderRefreshListener;
import cn.melsavel.ui.pullview.PullToRefreshView;
import cn.melsavel.ui.sliding.SwipeMenu;
import cn.melsavel.ui.sliding.SwipeMenuCreator;
import cn.melsavel.ui.sliding.SwipeMenuItem;
import cn.melsavel.ui.sliding.SwipeMenuListView;
import cn.melsavel.ui.sliding.listener.OnMenuItemClickListener;
import cn.melsavel.util.ViewUtil;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.listener.RequestCallBack;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;
import com.belvitec.teachinginhome.ui.me.adapter.CollectAdapter;
import com.belvitec.teachinginhome.ui.teacher.TeacherDetaitAct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏页面
 */
public class MyCollectAct extends BaseBackActivity implements OnHeaderRefreshListener, OnFooterLoadListener, AdapterView.OnItemClickListener{
	
	private SwipeMenuListView sml_message_show;

	private PullToRefreshView mPullRefreshView;
	private TextView tv_message_show;
	/**
	 * Rows shared with CollectAdapter; swipe-delete and item click index it by list position, so
	 * it must match the rows on screen.
	 */
	private List<Map<String, String>> allDatas = new ArrayList<Map<String, String>>();
	private CollectAdapter collectAdapter;
	
	/**
	 * Fields kept from each record: cl_id identifies the favourite for deletion and te_id the
	 * teacher for the detail screen.
	 */
	ArrayList<String> keys = new ArrayList<String>();
	int currentPage = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_message);
		
		setTitle("我的收藏");
		
		initView();
	}
	
	@Override
	public void initView() {
		super.initView();
		mPullRefreshView = (PullToRefreshView) findViewById(R.id.mPullRefreshView);
		mPullRefreshView.setOnHeaderRefreshListener(this);
		mPullRefreshView.setOnFooterLoadListener(this);
		sml_message_show = (SwipeMenuListView) findViewById(R.id.sml_message_show);
		sml_message_show.setOnItemClickListener(this);
		
		keys.add("te_name");
		keys.add("te_phone");
		keys.add("cl_id");
		keys.add("te_headurl");
		keys.add("te_school");
		keys.add("te_qq");
		keys.add("te_id");
		// The first load counts as a refresh of page 1, so it clears the list and finishes the
		// header.
		initData(true);
		
		tv_message_show = (TextView) findViewById(R.id.tv_message_show);
		
	}


	/**
	 * With isRefesh true, the page replaces the rows and the header refresh is finished; with
	 * false, it is appended and the footer load is finished.
	 */
	private void initData(final boolean isRefesh) {
		
		Map mPar = signParam("getCollectList");
		mPar.put("uid", User.id);
		mPar.put("page", currentPage);
		mPar.put("count", 5);
		mPar.put("imei", MyDevice.IMEI);
		mPar.put("workerid", User.id);
		
		sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), new RequestCallBack() {
			
			@Override
			public void obj(JSONObject jObj) {
				
				boolean stauts = isStauts(jObj);
				
				try {
					int status = 0;
					if(!stauts){
						status = jObj.getInt("status");
						if(status == 1){
							
							JSONArray jCollect = jObj.getJSONArray("data");
							
							// An empty page during load-more undoes the increment and returns
							// without touching the list, so an empty page 4 sets currentPage back
							// to 3; an empty refresh clears the rows and shows the message.
							if(jCollect.length()==0){
								if(!isRefesh){
									currentPage--;
									mPullRefreshView.onFooterLoadFinish();
									return ;
								}
								allDatas.clear();
								tv_message_show.setText("暂无任何收藏");
								tv_message_show.setVisibility(View.VISIBLE);
							}else{
								tv_message_show.setVisibility(View.GONE);
							}
							
							// Clearing here also covers a non-empty refresh, so the fresh page 1
							// does not follow the old rows.
							if(isRefesh){
								allDatas.clear();
								mPullRefreshView.onHeaderRefreshFinish();
							}else{
								mPullRefreshView.onFooterLoadFinish();
							}
							List<Map<String, String>> datas = paseJson2List(keys, jCollect);
							allDatas.addAll(datas);
							if(collectAdapter == null){
								collectAdapter = new CollectAdapter(MyCollectAct.this, allDatas, R.layout.item_collect_listview);
								sml_message_show.setAdapter(collectAdapter);
							}else{
								collectAdapter.notifyDataSetChanged();
							}
							
							
							// The swipe menu and its click listener are built and set again on
							// every successful response; the menu holds one red delete item, which
							// is index 0.
							SwipeMenuCreator creator = new SwipeMenuCreator() {
								
								@Override
								public void create(SwipeMenu swipeMenu) {
									SwipeMenuItem  deleteItem = new SwipeMenuItem(getApplicationContext());
									
									deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
									
									deleteItem.setWidth(ViewUtil.scaleValue(250));
									
									deleteItem.setTitle("删除");
									
									deleteItem.setTitleSize(15);
									
									deleteItem.setTitleColor(Color.parseColor("#FFFFFF"));
									
									swipeMenu.addMenuItem(deleteItem);
									
								}
							};
							
							
							
							sml_message_show.setMenuCreator(creator);
							sml_message_show.setOnMenuItemClickListener(new OnMenuItemClickListener() {
								
								@Override
								public void onMenuItemClick(final int position, SwipeMenu swipeMenu, int index) {
									switch (index) {
									
									case 0:
										Map mPar = signParam("cancleCollect");
										// position is the row swiped at click time; its cl_id
										// names the favourite to cancel on the server.
										mPar.put("clid", allDatas.get(position).get("cl_id"));
										sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), new RequestResultCallBack() {
											
											@Override
											public void onSuccess(JSONObject jObj) {
												// The row is dropped only after the server confirms,
												// and the removal moves every later row up one
												// position.
												allDatas.remove(position);
												collectAdapter.notifyDataSetChanged();
											}
										});
										
										break;

									default:
										break;
									}
								}
							});
							
							
						}
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
	}

	
	@Override
	public void onRefresh() {
		// A refresh always starts again from page 1.
		currentPage = 1;
		initData(true);

	}

	@Override
	public void onLoadMore() {
		// Incremented before the request; initData rolls it back if the page comes back empty.
		currentPage+=1;
		initData(false);
	}	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent intent = new Intent(this, TeacherDetaitAct.class);
		// The chosen row's te_id is passed as the "teacherId" extra.
		intent.putExtra("teacherId", allDatas.get(position).get("te_id"));
		openActivity(intent);
	}
}
