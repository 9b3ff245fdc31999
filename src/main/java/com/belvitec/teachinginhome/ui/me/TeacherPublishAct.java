/*
 * Shows the signed-in teacher's published courses in a pull-to-refresh list with swipe-to-delete,
 * and opens the add and modify screens. initData posts a getCourseList request for CurrentPage,
 * five courses per page. A true flag replaces allDatas for the first load or a refresh, while
 * false appends for load-more and steps CurrentPage back when that page is empty or fails. Each
 * row is a map holding the JSON fields named in keys. A successful add (request 0) reloads from
 * page one, while a successful modify (request 1) replaces one row in place, at the position the
 * modify screen sends back.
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
import com.belvitec.teachinginhome.ui.me.adapter.PublishAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师发布的所有课程
 */
public class TeacherPublishAct extends BaseBackActivity implements
		OnHeaderRefreshListener, OnFooterLoadListener, AdapterView.OnItemClickListener {
	private PullToRefreshView mPullRefreshView;
	private SwipeMenuListView sml_message_show;
	/**
	 * Backing list shared with PublishAdapter and sent whole to the modify screen; it is changed
	 * in place, so the adapter only needs notifyDataSetChanged.
	 */
	private List<Map<String, String>> allDatas = new ArrayList<Map<String, String>>();
	private PublishAdapter publishAdapter;
	/**
	 * JSON field names that paseJson2List copies out of each course object; each call of initView
	 * appends them again.
	 */
	ArrayList<String> keys = new ArrayList<String>();
	/**
	 * Page numbers start at 1. onLoadMore raises it before the request, and initData lowers it on
	 * an empty or failed load-more, so a retry asks for the same page: pages 1 and 2 loaded, page
	 * 3 empty gives 2 to 3 and back to 2.
	 */
	int CurrentPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_publish);
		setTitle("发布课程");
		TextView tv_include_bank_add = (TextView) findView(R.id.tv_include_bank_add);
		// Request code 0 is matched in onActivityResult to reload the list after an add.
		tv_include_bank_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 添加发布页面
				startActivityForResult(new Intent(TeacherPublishAct.this,
						TeacherPublishAddAct.class), 0);
			}
		});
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
		keys.add("tc_id");
		keys.add("tc_title");
		keys.add("tc_price");
		keys.add("grade_name");
		keys.add("subject_name");
		keys.add("grade_id");
		keys.add("subject_id");

		// The first load uses the refresh path, so the header spinner is the one finished.
		initData(true);
	}

	/**
	 * flag true means replace the list (first load or refresh) and false means append the next
	 * page; the callback ends whichever spinner started the request.
	 */
	private void initData(final boolean flag) {
		Map mPar = signParam("getCourseList");
		mPar.put("uid", User.id);
		mPar.put("page", CurrentPage);
		// Page size; the server is asked for five courses per page.
		mPar.put("count", "5");
		mPar.put("imei", MyDevice.IMEI);
		mPar.put("workerid", User.id);
		sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), new RequestCallBack() {

			@Override
			public void obj(JSONObject jObj) {
				boolean stauts = isStauts(jObj);
				try {
					// Rows are only read when the base-class isStauts check returns false and the
					// server status is 1; otherwise the else branches below end the spinner.
					if (!stauts && jObj.getInt("status") == 1) {
						JSONArray jPublish = jObj.getJSONArray("data");
						// 判断没有更多数据
						if (jPublish.length() == 0) {
							// An empty first page or refresh still clears the list so the screen
							// shows no courses, while an empty load-more undoes the page increment
							// and returns without touching the list.
							if (flag) {
								allDatas.clear();
							} else {
								CurrentPage--;
								mPullRefreshView.onFooterLoadFinish();
								return;
							}
						}
						if (flag) {
							allDatas.clear();
							mPullRefreshView.onHeaderRefreshFinish();
						} else {
							mPullRefreshView.onFooterLoadFinish();
						}

						List<Map<String, String>> list = paseJson2List(keys,
								jPublish);
						allDatas.addAll(list);

						// The adapter is built on the first successful load and bound to allDatas;
						// later loads only notify it.
						if (publishAdapter == null) {
							publishAdapter = new PublishAdapter(
									TeacherPublishAct.this, allDatas,
									R.layout.item_publish_listview);
							sml_message_show.setAdapter(publishAdapter);
						} else {
							publishAdapter.notifyDataSetChanged();
						}

						// 侧滑删除
						SwipeMenuCreator creator = new SwipeMenuCreator() {

							@Override
							public void create(SwipeMenu menu) {
								// create "delete" item
								SwipeMenuItem deleteItem = new SwipeMenuItem(
										getApplicationContext());
								// set item background
								deleteItem.setBackground(new ColorDrawable(Color
										.rgb(0xF9, 0x3F, 0x25)));
								// set item width
								deleteItem.setWidth(ViewUtil.scaleValue(250));
								// set item title
								deleteItem.setTitle("删除");
								// set item title fontsize
								deleteItem.setTitleSize(15);
								// set item title font color
								deleteItem.setTitleColor(Color
										.parseColor("#FFFFFF"));
								// add to menu
								menu.addMenuItem(deleteItem);
							}
						};
						// The menu creator and its click listener are set again on every
						// successful load.
						sml_message_show.setMenuCreator(creator);
						sml_message_show
								.setOnMenuItemClickListener(new OnMenuItemClickListener() {
									@Override
									public void onMenuItemClick(final int pos,
											SwipeMenu menu, int index) {
										// Index 0 is the only menu item, the delete entry.
										switch (index) {
										// 删除
										case 0:
											Map mPar = signParam("delCourse");
											// pos indexes allDatas; the row is removed locally
											// only after the delCourse request succeeds.
											mPar.put("tcid", allDatas.get(pos)
													.get("tc_id"));
											mPar.put("imei", MyDevice.IMEI);
											mPar.put("workerid", User.id);
											sendPost(" http://api.example/index.php/Home/index/index",
													getParams(mPar),
													new RequestResultCallBack() {

														@Override
														public void onSuccess(
																JSONObject jObj) {
															allDatas.remove(pos);
															publishAdapter
																	.notifyDataSetChanged();

														}

														@Override
														public void onError(
																JSONObject jObj) {
															if (!isStauts(jObj)) {
															}
														}
													});
											break;
										}
									}
								});

					} else if (flag) {
						mPullRefreshView.onHeaderRefreshFinish();
					} else {
						// A failed load-more undoes the increment from onLoadMore so the same page
						// is asked for next time.
						CurrentPage--;
						mPullRefreshView.onFooterLoadFinish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		// Refresh always restarts from the first page.
		CurrentPage = 1;
		initData(true);
	}

	@Override
	public void onLoadMore() {
		CurrentPage++;
		initData(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, TeacherPublishModfiyAct.class);
		Bundle bundle = new Bundle();
		// The whole list goes with the tapped position; the modify screen picks its own row and
		// sends the position back.
		bundle.putSerializable("Coursedata", (Serializable) allDatas);
		bundle.putInt("position", position);
		intent.putExtras(bundle);
		// Request code 1 routes the modify result to the in-place update below.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The add screen calls setResult(1) only when the server reports status 1.
		if (requestCode == 0 && resultCode == 1) {
			// 发布添加页返回
			CurrentPage = 1;
			initData(true);
		}
		if (requestCode == 1 && resultCode == 1) {
			// 修改页面返回
			Bundle bundle = data.getExtras();
			int position = bundle.getInt("position");
			// The modify screen returns a rebuilt row map under "data", keyed like keys, together
			// with the original position.
			Map<String, String> md = (Map<String, String>) bundle.get("data");
			allDatas.set(position, md);
			publishAdapter.notifyDataSetChanged();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
