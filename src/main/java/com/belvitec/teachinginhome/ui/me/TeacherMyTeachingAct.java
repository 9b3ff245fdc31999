/*
 * Shows a teacher's sold course orders in a paged, pull-to-refresh list, split by two check boxes
 * into unfinished (type 0) and finished (type 1) orders. getData sends a signed "mySellCourse"
 * request built from currentPage and the checked box. It turns each returned record into a string
 * map using the keys list, then replaces or extends allDatas, which the inner adapter draws. For
 * unfinished orders the adapter shows payout and refund controls; these start ApplyMoneyAct or
 * MyTeachingWhyAct for a result, or post "TeaAgreeReturn" directly. onActivityResult then updates
 * the status of the row whose position comes back, so row positions must stay the same between
 * launch and return.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.adapter.ViewHolder;
import cn.melsavel.bean.MyDevice;
import cn.melsavel.dialog.ClickListener;
import cn.melsavel.ui.pullview.LoadMoreListView;
import cn.melsavel.ui.pullview.OnFooterLoadListener;
import cn.melsavel.ui.pullview.OnHeaderRefreshListener;
import cn.melsavel.ui.pullview.PullToRefreshLayout;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.Teacher;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.listener.RequestCallBack;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;
import com.belvitec.teachinginhome.ui.teacher.TeacherDetaitAct;
import com.belvitec.teachinginhome.util.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherMyTeachingAct extends BaseBackActivity implements View.OnClickListener, OnHeaderRefreshListener, OnFooterLoadListener, AdapterView.OnItemClickListener {

	/**
	 * The two boxes behave as tabs: onClick checks one and unchecks the other, and the checked one
	 * decides the request type and which row buttons the adapter shows.
	 */
	private CheckBox cb_teacher_my_teaching_will, cb_teacher_my_teaching_past;
	private LoadMoreListView lm_list;
	PullToRefreshLayout ptv_layout;
	/**
	 * Backing list shared with the adapter, which receives this same reference; it is cleared and
	 * refilled in place rather than reassigned.
	 */
	private List<Map<String, String>> allDatas = new ArrayList<Map<String, String>>();
	MyTeachingAdapter adapter;
	/**
	 * One-based page number sent with each request. When it is 1, the next non-empty response
	 * replaces allDatas instead of appending to it.
	 */
	int currentPage = 1;
	/**
	 * Field names copied from each JSON record into a row map; filled once in initView, before the
	 * first request parses any data.
	 */
	ArrayList<String> keys = new ArrayList<String>();
	/**
	 * False while fetching a first page. Set true after any status-1 response, so a later empty
	 * page means the end of the data rather than an empty list.
	 */
	protected boolean isLoadMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_my_teaching);
		setTitle("我的授课");
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		cb_teacher_my_teaching_will = (CheckBox) findViewById(R.id.cb_teacher_my_teaching_will);
		cb_teacher_my_teaching_will.setOnClickListener(this);
		cb_teacher_my_teaching_past = (CheckBox) findViewById(R.id.cb_teacher_my_teaching_past);
		cb_teacher_my_teaching_past.setOnClickListener(this);
		lm_list = (LoadMoreListView) findViewById(R.id.lm_list);
		lm_list.setFooterBackgroundColor(getResources().getColor(R.color.white));
		ptv_layout = (PullToRefreshLayout) findViewById(R.id.ptv_layout);
		ptv_layout.setHeaderBackgroundColor(getResources().getColor(R.color.white));
		ptv_layout.setOnRefreshListener(this);
		lm_list.setOnLoadListener(this);
		lm_list.setOnItemClickListener(this);
		keys.add("pdc_num");
		keys.add("pdc_id");
		keys.add("pdc_time");
		keys.add("pdc_money");
		keys.add("pdc_gainmoney");
		keys.add("pdc_getstatus");
		keys.add("pdc_gettime");
		keys.add("pdc_getmoney");
		keys.add("pdc_status");
		keys.add("pdc_returnstatus");
		keys.add("pdc_returnmoney");
		keys.add("pdc_returntime");
		keys.add("tc_price");
		keys.add("st_name");
		keys.add("st_phone");
		keys.add("itmename");
		keys.add("tc_title");
		// First load runs only after the listeners and keys are set up, because the response
		// handler reads keys.
		getData();
	}

	private void getData() {
		Map mPar = signParam("mySellCourse");
		mPar.put("page", currentPage);
		mPar.put("count", 10);// 10/页
		mPar.put("teid", Teacher.id);
		mPar.put("imei", MyDevice.IMEI);
		mPar.put("workerid", User.id);
		// 0未完成 1 已完成
		if (cb_teacher_my_teaching_will.isChecked()) {
			mPar.put("type", 0);
		} else if (cb_teacher_my_teaching_past.isChecked()) {
			mPar.put("type", 1);
		}
		sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), "请稍候...", new RequestCallBack() {
			@Override
			public void obj(JSONObject jObj) {
				// The body is parsed only when isStauts returns false; in every case the header
				// refresh is finished at the end.
				if (!isStauts(jObj)) {
					try {
						if (jObj.getInt("status") == 1) {
							JSONArray jData = jObj.getJSONArray("data");
							if (jData.length() > 0) {
								ArrayList<Map<String, String>> data = paseJson2List(keys, jData);
								// Example: after onRefresh, currentPage is 1, so the old rows are
								// dropped; after one onLoadMore it is 2, and the new ten rows are
								// appended.
								if (currentPage == 1) {
									allDatas.clear();
								}
								allDatas.addAll(data);
								// The first non-empty response creates and attaches the adapter;
								// later ones only notify it and end the footer's loading state.
								if (adapter == null) {
									adapter = new MyTeachingAdapter(TeacherMyTeachingAct.this, allDatas, R.layout.item_my_teaching_listview);
									lm_list.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
									lm_list.finishLoading();
								}
							} else if (isLoadMore) {
								lm_list.setHasMoreData(false);
							} else {
								allDatas.clear();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
							isLoadMore = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				ptv_layout.finishRefresh(4);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cb_teacher_my_teaching_will:// 未完成
			cb_teacher_my_teaching_will.setChecked(true);
			cb_teacher_my_teaching_past.setChecked(false);
			// Once an adapter exists, paging is reset and the rows are cleared at once, so the
			// other tab's rows disappear while the new request runs.
			if (adapter != null) {
				currentPage = 1;
				allDatas.clear();
				adapter.notifyDataSetChanged();
				isLoadMore = false;
			}
			getData();
			break;
		case R.id.cb_teacher_my_teaching_past:// 已完成
			cb_teacher_my_teaching_will.setChecked(false);
			cb_teacher_my_teaching_past.setChecked(true);
			if (adapter != null) {
				currentPage = 1;
				allDatas.clear();
				adapter.notifyDataSetChanged();
				isLoadMore = false;
			}
			getData();
			break;
		default:
			break;
		}
	}

	/**
	 * Binds one order map per row. Buttons are shown or hidden from the order's payout and refund
	 * status fields, and only while the unfinished box is checked.
	 */
	public class MyTeachingAdapter extends CommonAdapter<Map<String, String>> {
		Context context;

		public MyTeachingAdapter(Context context, List<Map<String, String>> list, int itemLayoutId) {
			super(context, list, itemLayoutId, true);
			this.context = context;
		}

		@Override
		public void getView(ViewHolder viewHolder, final Map<String, String> item, final int position) {
			viewHolder.setText(R.id.tv_my_teaching_listview_title, item.get("tc_title"));
			viewHolder.setText(R.id.tv_my_teaching_listview_num, item.get("st_name"));
			viewHolder.setText(R.id.tv_my_teaching_listview_subject, item.get("itmename"));
			// pdc_num is shown as a lesson count with the 课时 suffix.
			viewHolder.setText(R.id.tv_my_teaching_listview_class, item.get("pdc_num") + "课时");
			viewHolder.setText(R.id.tv_my_teaching_listview_money, "￥" + item.get("pdc_money"));
			viewHolder.setText(R.id.tv_my_teaching_listview_time, DateUtil.times2(item.get("pdc_time")));
			viewHolder.setText(R.id.tv_my_teaching_listview_price, "(" + item.get("tc_price") + "/课)");
			viewHolder.setText(R.id.tv_my_teaching_listview_yet, "已打款：￥" + item.get("pdc_gainmoney"));
			viewHolder.setText(R.id.tv_my_teaching_listview_phone, "电话:" + item.get("st_phone"));

			// Both status fields must hold integer text; a missing key yields null, and parseInt
			// then throws NumberFormatException.
			int teacherstatus = Integer.parseInt(item.get("pdc_getstatus"));// 申请打款
			int studentststus = Integer.parseInt(item.get("pdc_returnstatus"));// 退款状态

			// Finished orders hide every action button and the notice text.
			if (cb_teacher_my_teaching_past.isChecked()) {// 已完成
				viewHolder.getView(R.id.btn_my_teaching_listview_apply).setVisibility(View.INVISIBLE);
				((Button) viewHolder.getView(R.id.btn_my_teaching_listview_noapply)).setVisibility(View.INVISIBLE);
				viewHolder.getView(R.id.btn_my_teaching_listview_refund).setVisibility(View.INVISIBLE);
				viewHolder.getView(R.id.tv_my_teaching_listview_show).setVisibility(View.GONE);
			} else if (cb_teacher_my_teaching_will.isChecked()) {
				viewHolder.getView(R.id.btn_my_teaching_listview_apply).setVisibility(View.VISIBLE);
				((Button) viewHolder.getView(R.id.btn_my_teaching_listview_noapply)).setVisibility(View.INVISIBLE);
				viewHolder.getView(R.id.tv_my_teaching_listview_show).setVisibility(View.GONE);
				// pdc_getstatus 1 shows only the apply button; 0 shows noapply, which opens
				// ApplyMoneyAct; -1 does the same and also shows the notice text.
				if (teacherstatus == 1) {// 申请打款
					((Button) viewHolder.getView(R.id.btn_my_teaching_listview_apply)).setVisibility(View.VISIBLE);
					((Button) viewHolder.getView(R.id.btn_my_teaching_listview_noapply)).setVisibility(View.INVISIBLE);
					viewHolder.getView(R.id.tv_my_teaching_listview_show).setVisibility(View.GONE);
				} else if (teacherstatus == 0) {
					((Button) viewHolder.getView(R.id.btn_my_teaching_listview_noapply)).setVisibility(View.VISIBLE);
					((Button) viewHolder.getView(R.id.btn_my_teaching_listview_noapply)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Uses request code 2, which onActivityResult handles by setting
							// pdc_getstatus to "1" at the returned position.
							Intent intent = new Intent(TeacherMyTeachingAct.this, ApplyMoneyAct.class);
							Bundle bundle = new Bundle();
							bundle.putInt("pos", position);
							bundle.putString("pdcid", item.get("pdc_id"));// 放置当前订单的pdcid
							// The amount still owed is passed. Example: pdc_money "300" and
							// pdc_gainmoney "100" send 200.0. A missing or non-numeric value makes
							// Float.valueOf throw.
							bundle.putFloat("money", Float.valueOf(item.get("pdc_money"))- Float.valueOf(item.get("pdc_gainmoney")));
							intent.putExtras(bundle);
							startActivityForResult(intent, 2);
						}
					});
					((Button) viewHolder.getView(R.id.btn_my_teaching_listview_apply)).setVisibility(View.INVISIBLE);
				} else if (teacherstatus == -1) {
					viewHolder.getView(R.id.tv_my_teaching_listview_show).setVisibility(View.VISIBLE);
					((Button) viewHolder.getView(R.id.btn_my_teaching_listview_apply)).setVisibility(View.INVISIBLE);
					((Button) viewHolder.getView(R.id.btn_my_teaching_listview_noapply)).setVisibility(View.VISIBLE);
					((Button) viewHolder.getView(R.id.btn_my_teaching_listview_noapply)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(TeacherMyTeachingAct.this, ApplyMoneyAct.class);
							Bundle bundle = new Bundle();
							bundle.putInt("pos", position);
							bundle.putString("pdcid", item.get("pdc_id"));// 放置当前订单的pdcid
							bundle.putFloat("money", Float.valueOf(item.get("pdc_money")) - Float.valueOf(item.get("pdc_gainmoney")));
							intent.putExtras(bundle);
							startActivityForResult(intent, 2);
						}
					});
				}

				// 退款状态
				if (studentststus == 3) {
					viewHolder.getView(R.id.btn_my_teaching_listview_refund).setVisibility(View.VISIBLE);
					((Button) viewHolder.getView(R.id.btn_my_teaching_listview_refund)).setText("退款被拒绝");
					((Button) viewHolder.getView(R.id.btn_my_teaching_listview_refund)).setFocusable(false);
					viewHolder.getView(R.id.btn_my_teaching_listview_refund).setOnClickListener(null);
				} else if (studentststus == 1) {
					viewHolder.getView(R.id.btn_my_teaching_listview_refund).setVisibility(View.VISIBLE);
					((Button) viewHolder.getView(R.id.btn_my_teaching_listview_refund)).setText("退款申请");
					viewHolder.getView(R.id.btn_my_teaching_listview_refund).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// In the dialog, the cancel button ("拒绝") asks for a refusal reason in
							// MyTeachingWhyAct, and the sure button ("同意") posts the agreement
							// directly.
							getDialog().showCancleAndSure("退款通知", "是否同意退回来自学生 " + item.get("st_name") + " 的退款请求：" + item.get("pdc_returnmoney")+ "元", "拒绝", "同意").setOnClickView(R.id.btn_cancle,new ClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(TeacherMyTeachingAct.this, MyTeachingWhyAct.class);
									Bundle bundle = new Bundle();
									bundle.putString("id", item.get("pdc_id"));// 放置当前订单的pdcid
									bundle.putInt("pos", position);
									intent.putExtras(bundle);
									// Request code 1 returns to onActivityResult, which sets this
									// row's pdc_returnstatus to "0".
									startActivityForResult(intent, 1);
									getDialog().dismiss();
								}
							}).setOnClickView(R.id.btn_sure, new ClickListener() {
								@Override
								public void onClick(View view) {
									Map mPar = signParam("TeaAgreeReturn");
									mPar.put("imei", MyDevice.IMEI);
									mPar.put("workerid", User.id);
									mPar.put("pdcid", item.get("pdc_id"));
									sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), new RequestResultCallBack() {
										@Override
										public void onSuccess(JSONObject jObj) {
											// Removes the row by the position captured when it was
											// bound, so allDatas must not have shifted since then.
											allDatas.remove(position);
											adapter.notifyDataSetChanged();
										}

										@Override
										public void onError(JSONObject jObj) {
											if (!isStauts(jObj)) {
											}
										}
									});
								}
							});
						}
					});
				} else if (studentststus == 0) {
					viewHolder.getView(R.id.btn_my_teaching_listview_refund).setVisibility(View.INVISIBLE);
				}
			}

		}
	}

	@Override
	public void onRefresh() {
		// A refresh restarts at page 1, marks the next response as a first page, and re-enables
		// footer loading before fetching.
		currentPage = 1;
		isLoadMore = false;
		if (lm_list != null) {
			lm_list.setHasMoreData(true);
		}
		getData();
	}

	@Override
	public void onLoadMore() {
		// Moves to the next page; getData appends the result because currentPage is now above 1.
		currentPage++;
		getData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every row opens the same detail page for Teacher.id; the clicked position is not used.
		Intent i = new Intent(this, TeacherDetaitAct.class);
		i.putExtra("teacherId", Teacher.id);
		openActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Refusal submitted: setting pdc_returnstatus to "0" makes the rebind hide the refund
		// button for that row. A pos of -1 means no position came back, so nothing changes.
		if (requestCode == 1 && resultCode == 1) {
			int pos = data.getIntExtra("pos", -1);
			if (pos != -1) {
				Map<String, String> mData = allDatas.get(pos);
				mData.put("pdc_returnstatus", "0");
				allDatas.set(pos, mData);
				adapter.notifyDataSetChanged();
			}
		} else if (requestCode == 2 && resultCode == 2) {
			int pos = data.getIntExtra("pos", -1);
			if (pos != -1) {
				Map<String, String> mData = allDatas.get(pos);
				mData.put("pdc_getstatus", "1");
				allDatas.set(pos, mData);
				adapter.notifyDataSetChanged();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
