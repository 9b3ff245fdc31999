/*
 * Shows the student's purchased courses in a paged, pull-to-refresh list, split into two tabs
 * (upcoming and finished) by a pair of checkboxes. getData builds a "myBuyCourse" request from
 * currentPage and the checked tab, turns each returned record into a string map using the keys
 * list, and puts the rows into allDatas, which the inner adapter draws. Buttons on each row let
 * the student call the teacher, rate the course, answer a teacher's payment request or apply for a
 * refund. Rating, refusing a payment and applying for a refund open other screens for a result.
 * onActivityResult then uses the returned "pos" to patch that row's status in allDatas and does
 * not refetch. currentPage and isLoadMore are shared by tab clicks, refresh, load-more and the
 * response callback.
 */
package com.belvitec.teachinginhome.ui.me;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.belvitec.teachinginhome.base.BaseActivity;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.Student;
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

/**
 * 已购课程act
 */
public class BoughtCourseAct extends BaseBackActivity implements OnClickListener, OnFooterLoadListener,
		OnHeaderRefreshListener,OnItemClickListener {

	/**
	 * List with a load-more footer; its adapter is attached once, on the first response that has
	 * data.
	 */
	private LoadMoreListView lm_list;
	/**
	 * Act as two mutually exclusive tabs: onClick sets both by hand, and getData and the adapter
	 * read whichever one is checked.
	 */
	private CheckBox cb_teacher_my_teaching_will,cb_teacher_my_teaching_past;

	/**
	 * Stays null until the first non-empty response, which is why several paths check it before
	 * notifying.
	 */
	private BoughtCourseAdapter adapter;
	/**
	 * The adapter is built over this same list, so clear or addAll followed by
	 * notifyDataSetChanged redraws it; item clicks and onActivityResult index into it by position.
	 */
	private List<Map<String, String>> allDatas = new ArrayList<>();

	PullToRefreshLayout ptv_layout;

	/**
	 * Page number sent to the server, starting at 1; reset to 1 on tab switch, on refresh and
	 * after agreeing to a payment.
	 */
	int currentPage = 1;
	/**
	 * False until a status-1 response has been handled; it tells an empty first page (clear the
	 * list) from an empty later page (stop footer loading).
	 */
	protected boolean isLoadMore;
	/**
	 * JSON field names copied from each record into the row maps; a field missing from this list
	 * is not available to the adapter.
	 */
	ArrayList<String> keys = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_my_teaching);
		setTitle("已购课程");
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
		// Filled before getData is called, so the first response can already be parsed.
		keys.add("pdc_num");
		keys.add("pdc_id");
		keys.add("pdc_time");
		keys.add("pdc_money");
		//已打款
		keys.add("pdc_gainmoney");
		keys.add("pdc_getstatus");
		keys.add("pdc_gettime");
		keys.add("pdc_getmoney");
		keys.add("pdc_status");
		keys.add("pdc_returnstatus");
		keys.add("pdc_returnmoney");
		keys.add("pdc_returntime");
		
		keys.add("tc_price");
		//老师姓名
		keys.add("te_name");
		//老师手机号
		keys.add("te_phone");
		//科目
		keys.add("itmename");
		//标题
		keys.add("tc_title");
		//老师id
		keys.add("te_id");
		//学生id
		keys.add("st_id");
		//评价状态
		keys.add("pdc_praisestatus");
		
		// The first load uses page 1 and the tab the layout checks by default; if neither box is
		// checked, no "type" is sent.
		getData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clicking a tab checks it again even if it was already checked, so clicking the same tab
		// also reloads page 1.
		case R.id.cb_teacher_my_teaching_will:
			cb_teacher_my_teaching_will.setChecked(true);
			cb_teacher_my_teaching_past.setChecked(false);
			// While no adapter exists the reset is skipped, so currentPage and isLoadMore keep
			// their values until the first data arrives.
			if (adapter != null) {
				currentPage = 1;
				allDatas.clear();
				adapter.notifyDataSetChanged();
				isLoadMore = false;
			}
			getData();
			break;
		case R.id.cb_teacher_my_teaching_past:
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
	
	private void getData() {
		Map mPar = signParam("myBuyCourse");
		mPar.put("page", currentPage);
		// Each request asks for a fixed count of 10 rows.
		mPar.put("count", 10);
		mPar.put("stid", Student.id);
		mPar.put("imei", MyDevice.IMEI);
		mPar.put("workerid",User.id);
		
		//0待上课1已上课
		if (cb_teacher_my_teaching_will.isChecked()) {
			mPar.put("type", 0);
		}else if (cb_teacher_my_teaching_past.isChecked()) {
			mPar.put("type", 1);
		}
		sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), "请稍候...", new RequestCallBack() {

			@Override
			public void obj(JSONObject jObj) {
				if (!isStauts(jObj)) {
					try {
						if (jObj.getInt("status") == 1) {
							JSONArray jData = jObj.getJSONArray("data");
							if (jData.length() > 0) {
								// Each JSON object becomes a map holding only the fields named in
								// keys.
								ArrayList<Map<String, String>> data = paseJson2List(keys, jData);
								// Page 1 replaces the list, so a refresh or tab switch does not
								// duplicate rows; later pages append.
								if (currentPage == 1) {
									allDatas.clear();
								}
								allDatas.addAll(data);
								// The first non-empty reply creates and attaches the adapter;
								// later replies only notify it and end the footer's loading state.
								if (adapter == null) {
									adapter = new BoughtCourseAdapter(BoughtCourseAct.this, allDatas, R.layout.item_bought_course_listview);
									lm_list.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
									lm_list.finishLoading();
								}
								
							} else {
								// An empty page after earlier pages tells the footer there is
								// nothing more. An empty first page empties the list, so rows from
								// the other tab disappear.
								if (isLoadMore) {
									lm_list.setHasMoreData(false);
								} else {
									allDatas.clear();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
							// Set after any status-1 reply, so the next empty reply is read as the
							// end of the data.
							isLoadMore = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs for every reply, including rejected ones and caught JSON errors, so the
				// refresh header always closes.
				ptv_layout.finishRefresh(4);
			}
		});
	}

	@Override
	public void onLoadMore() {
		currentPage++;
		getData();
	}

	@Override
	public void onRefresh() {
		// Refresh resets paging and turns footer loading back on after an earlier empty page
		// turned it off.
		currentPage = 1;
		isLoadMore = false;
		if (lm_list != null) {
			lm_list.setHasMoreData(true);
		}
		getData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, TeacherDetaitAct.class);
		// The row at the clicked position supplies te_id for the teacher detail screen.
		i.putExtra("teacherId", allDatas.get(position).get("te_id"));
		openActivity(i);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes come in pairs: 1/1 for a refused payment, 2/2 for a refund
		// request, 3/1 for a rating. Each sets one status field of the row at the returned pos and
		// redraws. For example, a refund sets pdc_returnstatus to "4", which the adapter's last
		// refund branch labels as a refund in progress.
		if (requestCode == 1&&resultCode == 1) {
			//拒绝打款
			int pos = data.getIntExtra("pos", -1);
			if (pos != -1) {
				Map<String,String> mData = allDatas.get(pos);
				// "-1" makes the adapter show the refused label and remove the button's click
				// action.
				mData.put("pdc_getstatus", "-1");
				allDatas.set(pos,mData);
				adapter.notifyDataSetChanged();
			}
		}else if (requestCode == 2&&resultCode == 2) {
			//申请退款
			int pos = data.getIntExtra("pos", -1);
			if (pos != -1) {
				Map<String,String> mData = allDatas.get(pos);
				mData.put("pdc_returnstatus","4");
				allDatas.set(pos,mData);
				adapter.notifyDataSetChanged();
			}
		}else if (requestCode == 3&&resultCode == 1) {
			//评分
			int pos = data.getIntExtra("pos", -1);
			if (pos != -1) {
				Map<String,String> mData = allDatas.get(pos);
				// "3" makes the adapter hide the rate button.
				mData.put("pdc_praisestatus","3");
				allDatas.set(pos,mData);
				adapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Draws one row's text from its map, then shows, hides or relabels the row's buttons from the
	 * active tab and three status fields.
	 */
	private class BoughtCourseAdapter extends CommonAdapter<Map<String, String>> {

		public BoughtCourseAdapter(Context context, List<Map<String, String>> list, int itemLayoutId) {
			super(context, list, itemLayoutId, true);
		}

		@Override
		public void getView(ViewHolder viewHolder, final Map<String, String> item, final int position) {
			viewHolder.setText(R.id.tv_my_teaching_listview_title, item.get("tc_title"));
			viewHolder.setText(R.id.tv_my_teaching_listview_num, item.get("te_name"));
			
			viewHolder.setText(R.id.tv_my_teaching_listview_subject, item.get("itmename"));
			// pdc_num gets a lesson-count suffix and pdc_money a yuan sign; pdc_time goes to
			// DateUtil.times2 as-is.
			viewHolder.setText(R.id.tv_my_teaching_listview_class, item.get("pdc_num")+"课时");
			viewHolder.setText(R.id.tv_my_teaching_listview_money, "￥"+item.get("pdc_money"));
			viewHolder.setText(R.id.tv_my_teaching_listview_time, DateUtil.times2(item.get("pdc_time")));
			viewHolder.setText(R.id.tv_my_teaching_listview_price, "("+item.get("tc_price")+"/课)");
			viewHolder.setText(R.id.tv_my_teaching_listview_yet, "已打款：￥"+item.get("pdc_gainmoney"));
			
			//电话
			viewHolder.getView(R.id.tv_my_teaching_listview_phone).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((BaseActivity)mContext).getDialog().showCancleAndSure("提示信息", item.get("te_phone"), "取消", "拨打").setOnClickView(R.id.btn_sure,new ClickListener() {
						
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + item.get("te_phone")));
							// 仅在已授予拨号权限时拨打
							if (ActivityCompat.checkSelfPermission(
									BoughtCourseAct.this,
									Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
								// Without CALL_PHONE granted the tap does nothing; no permission
								// is requested here.
								mContext.startActivity(intent);
							}
						}
					});
				}
			});
			
			// All three status fields are parsed as ints, so each row must hold numeric strings
			// for them.
			int teacherstatus = Integer.parseInt(item .get("pdc_getstatus"));
			final int studentststus = Integer.parseInt(item .get("pdc_returnstatus"));
			int grade = Integer.parseInt(item .get("pdc_praisestatus"));
			
			//已结束
			if (cb_teacher_my_teaching_past.isChecked()) {
				viewHolder.getView(R.id.btn_my_teaching_listview_refund).setVisibility(View.INVISIBLE);
				viewHolder.getView(R.id.btn_my_teaching_listview_apply).setVisibility(View.INVISIBLE);
				viewHolder.getView(R.id.btn_my_teaching_listview_noapply).setVisibility(View.INVISIBLE);
					//评分
				if (grade == 1) {
					viewHolder.getView(R.id.btn_my_teaching_listview_grade).setVisibility(View.INVISIBLE);
				}else if (grade == 2) {
					viewHolder.getView(R.id.btn_my_teaching_listview_grade).setVisibility(View.VISIBLE);
					viewHolder.getView(R.id.btn_my_teaching_listview_grade).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//跳评价界面
							Intent iGrade = new Intent(BoughtCourseAct.this, MyGradeAct.class);
							Bundle bundle = new Bundle();
							bundle.putString("stid", item .get("st_id"));
							bundle.putString("teid", item .get("te_id"));
							bundle.putString("pdcid", item .get("pdc_id"));
							bundle.putInt("pos", position);
							iGrade.putExtras(bundle);
							// Request code 3 is matched in onActivityResult, which uses the
							// returned "pos" to mark this row as rated.
							openActivityForResult(iGrade,3);
						}
					});
				}else if (grade == 3) {
					viewHolder.getView(R.id.btn_my_teaching_listview_grade).setVisibility(View.INVISIBLE);
				}
			}else if (cb_teacher_my_teaching_will.isChecked()) {
				// On the upcoming tab all three buttons are shown first; the status checks below
				// then hide or relabel them.
				viewHolder.getView(R.id.btn_my_teaching_listview_refund).setVisibility(View.VISIBLE);
				viewHolder.getView(R.id.btn_my_teaching_listview_apply).setVisibility(View.VISIBLE);
				viewHolder.getView(R.id.btn_my_teaching_listview_noapply).setVisibility(View.VISIBLE);
				//评分
				if (grade == 1) {
					viewHolder.getView(R.id.btn_my_teaching_listview_grade).setVisibility(View.INVISIBLE);
				}else if (grade == 2) {
					viewHolder.getView(R.id.btn_my_teaching_listview_grade).setVisibility(View.VISIBLE);
					viewHolder.getView(R.id.btn_my_teaching_listview_grade).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//跳评价界面
							Intent iGrade = new Intent(BoughtCourseAct.this, MyGradeAct.class);
							Bundle bundle = new Bundle();
							bundle.putString("stid", item .get("st_id"));
							bundle.putString("teid", item .get("te_id"));
							bundle.putString("pdcid", item .get("pdc_id"));
							bundle.putInt("pos", position);
							iGrade.putExtras(bundle);
							openActivityForResult(iGrade,3);
						}
					});
					
				}else if (grade == 3) {
					viewHolder.getView(R.id.btn_my_teaching_listview_grade).setVisibility(View.INVISIBLE);
				}
				
				//老师打款请求
				if (teacherstatus == 0) {
					viewHolder.getView(R.id.btn_my_teaching_listview_refund).setVisibility(View.INVISIBLE);
				}else if (teacherstatus == -1) {
					((Button)viewHolder.getView(R.id.btn_my_teaching_listview_refund)).setText("已拒绝打款");
					((Button)viewHolder.getView(R.id.btn_my_teaching_listview_refund)).setFocusable(false);
					((Button)viewHolder.getView(R.id.btn_my_teaching_listview_refund)).setOnClickListener(null);
				}else {
					((Button)viewHolder.getView(R.id.btn_my_teaching_listview_refund)).setText("打款:同意/拒绝");
					((Button)viewHolder.getView(R.id.btn_my_teaching_listview_refund)).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The dialog's cancel button, labelled refuse, opens
							// BoughtCourseWhyAct for a reason with request code 1; its sure button
							// agrees at once.
							getDialog().showCancleAndSure("打款通知", "是否同意退回来自老师 "+item.get("te_name")+" 的打款请求："+item .get("pdc_getmoney")+"元", "拒绝", "同意").setOnClickView(R.id.btn_cancle,new ClickListener() {
								
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(BoughtCourseAct.this, BoughtCourseWhyAct.class);
									Bundle bundle = new Bundle();
									bundle.putString("id", item .get("pdc_id"));
									bundle.putInt("pos", position);
									intent.putExtras(bundle);
									startActivityForResult(intent,1);
									getDialog().dismiss();
								}
							}).setOnClickView(R.id.btn_sure,new ClickListener() {
								
								@Override
								public void onClick(View view) {
									// Agreeing sends StuAgreeGet and then reloads page 1 rather
									// than patching the row.
									Map mPar = signParam("StuAgreeGet");
									mPar.put("pdcid", item.get("pdc_id"));
									sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), new RequestResultCallBack() {

										@Override
										public void onSuccess(final JSONObject jObj) {
											currentPage = 1;
											getData();
										}
										
									});
								}
							});
						}
					});
				}
				//申请退款（学生状态）
				if (studentststus == 0) {
					viewHolder.getView(R.id.btn_my_teaching_listview_apply).setVisibility(View.INVISIBLE);
					((Button)viewHolder.getView(R.id.btn_my_teaching_listview_noapply)).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							Intent intent = new Intent(BoughtCourseAct.this, BoughtCourseReasaonAct.class);
							Bundle bundle = new Bundle();
							bundle.putString("id", item .get("pdc_id"));
							bundle.putInt("pos", position);
							intent.putExtras(bundle);
							startActivityForResult(intent,2);
						}
					});
				}else if (studentststus == 3) {
					viewHolder.getView(R.id.btn_my_teaching_listview_noapply).setVisibility(View.INVISIBLE);
					((Button)viewHolder.getView(R.id.btn_my_teaching_listview_apply)).setText("退款被拒绝");
				}else {
					viewHolder.getView(R.id.btn_my_teaching_listview_apply).setVisibility(View.VISIBLE);
					((Button)viewHolder.getView(R.id.btn_my_teaching_listview_apply)).setText("退款中");
					viewHolder.getView(R.id.btn_my_teaching_listview_noapply).setVisibility(View.INVISIBLE);
				}
			}
		}
	}
}
