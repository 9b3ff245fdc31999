/*
 * Shows a course purchase form for one teacher's course and, once the user confirms a number of
 * lessons, runs a two-step buy flow against the server. initView reads the course details from the
 * launching Intent, keeps the displayed total in sync with the typed lesson count, and wires the
 * confirm button to bugCourse. bugCourse sends a "userBuyBefore" request, and the reply decides
 * among three paths: pay the whole price from the account balance, hand off to BuyCoursePayAct for
 * online payment, or show the server's message.
 */
package com.belvitec.teachinginhome.ui.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;
import cn.melsavel.dialog.ClickListener;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.Student;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestCallBack;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherBuyCourseAct extends BaseBackActivity {
	/**
	 * tv_totalPrice is rewritten on every edit of et_courseTime, so it always reflects the current
	 * lesson count times the unit price.
	 */
	TextView tv_totalPrice, tv_grade, tv_subject, tv_price;
	EditText et_courseTime;
	/**
	 * The unit price stays a String as delivered in the Intent and is parsed again on each
	 * keystroke in the watcher.
	 */
	String price;
	/**
	 * Both ids come from the Intent in initView and are sent to the server and forwarded to
	 * BuyCoursePayAct, so initView must run before any purchase.
	 */
	String teacherId, courseId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_buy_course);
		setTitle("课程购买");

		initView();
	}

	@Override
	public void initView() {
		super.initView();
		teacherId = getIntent().getStringExtra("teacherId");
		courseId = getIntent().getStringExtra("courseId");
		tv_totalPrice = (TextView) findView(R.id.tv_totalPrice);
		et_courseTime = (EditText) findView(R.id.et_courseTime);
		tv_grade = (TextView) findView(R.id.tv_grade);
		tv_subject = (TextView) findView(R.id.tv_subject);
		tv_price = (TextView) findView(R.id.tv_price);
		tv_grade.setText("阶段:" + getIntent().getStringExtra("grade"));
		tv_subject.setText("科目:" + getIntent().getStringExtra("subject"));
		// price is stored in the field before the watcher is attached, because afterTextChanged
		// multiplies by it.
		price = getIntent().getStringExtra("price");
		tv_price.setText("单价:￥" + price + "/课");
	
		et_courseTime.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// An empty or whitespace-only entry shows a zero total instead of parsing.
				if (!et_courseTime.getText().toString().trim().equals("")) {
					// The total is the float product of the trimmed entry and the unit price, e.g.
					// "3" lessons at price "50" gives 3.0 * 50.0 and shows "￥150.0".
					tv_totalPrice.setText("￥"
							+ Float.valueOf(et_courseTime.getText()
									.toString().trim())
							* Float.valueOf(price));
				} else {
					tv_totalPrice.setText("￥0.00");
				}
			}
		});
		findView(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String courseTime = et_courseTime.getText().toString().trim();
				// Only a non-empty trimmed count starts the purchase; the count is sent as the
				// typed string.
				if (courseTime.length() > 0) {
					bugCourse(courseTime);
				} else {
					MyToast.showError("请输入课时");
				}
			}
		});
	}

	/**
	 * Sends the pre-purchase check for num lessons; the reply's "status" and "data" fields choose
	 * what happens next, and every branch that leaves the screen finishes this activity.
	 */
	private void bugCourse(final String num) {
		Map<String, String> param = signParam("userBuyBefore");
		param.put("tcid", courseId);
		param.put("stid", Student.id);
		param.put("teid", teacherId);
		param.put("number", num);
		param.put("imei", MyDevice.IMEI);
		param.put("workerid", User.id);
		sendPost(" http://api.example/index.php/Home/index/index", getParams(param), "请稍候…", new RequestCallBack() {

			@Override
			public void obj(final JSONObject jObj) {
				// The reply is parsed only when isStauts returns false.
				if (!isStauts(jObj)) {
					try {
						if (jObj.getInt("status") == 1) {
							final JSONObject object = jObj
									.getJSONObject("data");
							// A negative "money" means the balance does not cover the price; its
							// absolute value is what remains to pay online.
							if (object.getInt("money") < 0) {
								// amount still to pay online, without the leading minus sign
								final String money = object
										.getString("money")
										.substring(
												1,
												object.getString("money")
														.length());
								// Only the confirm button gets a listener here, so it moves on to
								// online payment of the remainder with the whole balance used.
								getDialog()
										.showCancleAndSure(
												"提示",
												"   你现在还有"
														+ object.getString("account")
														+ "元余额，是否使用所有余额？不足部分"
														+ money + "元以在线方式支付",
												"取消", "支付确认")
										.setOnClickView(R.id.btn_sure,
												new ClickListener() {
													@Override
													public void onClick(View v) {
														Intent intent = new Intent(
																TeacherBuyCourseAct.this,
																BuyCoursePayAct.class);
														Bundle bundle = new Bundle();
														bundle.putString("tcid",
																courseId);
														bundle.putString("teid",
																teacherId);
														bundle.putString("num",
																num);
														bundle.putString("money",
																money);
														// Way "3" is sent for both the balance-plus-online
														// and the decline-balance cases; the status 2 path
														// uses "2".
														bundle.putString("way",
																"3");
														intent.putExtras(bundle);
														startActivity(intent);
														finish();
													}
												});
							} else {
								// Both amounts are copied into final locals so the dialog
								// callbacks below can use them after this method returns.
								final int paymoney=object.getInt("allprice");
								final int zongmoney=object.getInt("account");
								getDialog()
										.showCancleAndSure(
												"提示",
												"  你现在还是有"
														+ object.getString("account")
														+ "元余额，是否使用余额支付？",
												"拒绝(在线支付)", "同意(余额支付)")
										.setOnClickView(R.id.btn_cancle, new ClickListener() {
											@Override
											public void onClick(View v) {
												// Declining the balance payment sends the full
												// "allprice" to BuyCoursePayAct for online payment.
												Intent intent = new Intent(TeacherBuyCourseAct.this, BuyCoursePayAct.class);
												Bundle bundle = new Bundle();
												bundle.putString("tcid",
														courseId);
												bundle.putString("teid",
														teacherId);
												bundle.putString("num", num);
												bundle.putString("money", paymoney+"");
												bundle.putString("way", "3");
												intent.putExtras(bundle);
												startActivity(intent);
												finish();
											}
										})
										.setOnClickView(R.id.btn_sure,
												new ClickListener() {
													@Override
													public void onClick(View v) {
														// Agreeing pays from the balance with a second
														// "userBuyCourse" request. The raw Map lets way,
														// plat and paytype be put as Integer values.
														Map mPar = signParam("userBuyCourse");
														mPar.put("tcid",
																courseId);
														mPar.put("teid",
																teacherId);
														mPar.put("stid",
																Student.id);
														mPar.put("number", num);
														mPar.put("way", 4);
														mPar.put("plat", 1);
														mPar.put("paytype",
																0);
														sendPost(
																" http://api.example/index.php/Home/index/index",
																getParams(mPar),
																new RequestResultCallBack() {

																	@Override
																	public void onSuccess(JSONObject jObj) {
																	// The local balance is updated without another
																	// request, e.g. account 100 and allprice 60 leave
																	// User.money as "40".
																	User.money=(zongmoney-paymoney)+"";
																	getDialog().dismiss();
																	finish();

																	}
																});
													}
												});
							}
						} else if (jObj.getInt("status") == 2) {
							// Status 2 goes straight to online payment of "allprice" with no
							// dialog.
							JSONObject jData = jObj.getJSONObject("data");
							Intent intent = new Intent(TeacherBuyCourseAct.this, BuyCoursePayAct.class);
							Bundle bundle = new Bundle();
							bundle.putString("tcid", courseId);
							bundle.putString("teid", teacherId);
							bundle.putString("num", num);
							bundle.putString("money", jData.getString("allprice"));
							bundle.putString("way", "2");
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
						} else {
							// Any other status shows the server's "msg" in a dialog and the screen
							// stays open.
							getDialog().showCancle(jObj.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}


}
