/*
 * Drives the teacher side of the app under Robolectric. Each test logs in through the base class,
 * clicks through real activities, waits for answers from the local backend server, and checks
 * toasts, texts and list rows. The static helpers at the end are also imported by the rules tests.
 * openFrom and openAfterAnswer return the activity a click started. returnTo, choose and
 * pickPicture pass a finished screen's result back to its caller with receiveResult and then
 * idle(). Tests share the Teacher static fields, which are reset before each test, and the
 * server's port in the http.proxyPort property, which call() reads.
 */
package com.belvitec.teachinginhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import cn.melsavel.ui.pullview.LoadMoreListView;

import com.belvitec.teachinginhome.AppTestBase;
import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.bean.Teacher;
import com.belvitec.teachinginhome.ui.home.HomeFragment;
import com.belvitec.teachinginhome.ui.login.LoginFindPwdAct;
import com.belvitec.teachinginhome.ui.login.LoginRegistAct;
import com.belvitec.teachinginhome.ui.me.IntroductionAct;
import com.belvitec.teachinginhome.ui.me.TeacherAct;
import com.belvitec.teachinginhome.ui.order.OrderStartAct;
import com.belvitec.teachinginhome.ui.tab.TabMainActivity;
import com.belvitec.teachinginhome.wxapi.Constants;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** The teacher side, each job from the app's start as a user runs it. */
public class TeacherJobsTest extends AppTestBase {

	/**
	 * Phone of the student account. It also registers as a teacher here, and buy() and the refund
	 * calls act for this same student as stid 2.
	 */
	static final String STUDENT_PHONE = "13900000002";

	/**
	 * Runs before every test so that picture paths left in Teacher's statics by an earlier test
	 * cannot make a form look already filled.
	 */
	@Before
	public void freshTeacher() {
		// A new process starts with empty statics; tests share one.
		Teacher.cardimg = Teacher.teachimg = Teacher.edcimg = "";
		// completeMaterials expects otherimg3 to stay "" and depends on this reset.
		Teacher.otherimg1 = Teacher.otherimg2 = Teacher.otherimg3 = "";
	}

	/** 我是老师 → register with pictures (no ID refused) → 审核中 → approved → TeacherAct. */
	@Test
	public void becomeTeacher() throws Exception {
		TabMainActivity main = login(STUDENT_PHONE);
		Activity reg = openFromMain(main);
		// The refusal is checked with lastToast right away: the form is checked on the device
		// before anything is sent.
		click(reg, R.id.btn_me_teacherregister_sub);
		assertEquals("身份证不能为空(身份证必传，其余两张可以不传)", lastToast());
		pickPicture(reg, R.id.iv_teacherregister_id);
		pickPicture(reg, R.id.iv_teacherregister_certificate);
		click(reg, R.id.btn_me_teacherregister_sub);
		// After a submit that reaches the server the test must wait for the toast instead.
		waitForToast("资料已提交，请等待审核");
		assertTrue(reg.isFinishing());
		// With the application pending, the same entry answers with a toast and opens no screen.
		click(main, R.id.btn_me_teacher);
		waitForToast("资料审核中，请耐心等待");
		// The entry opens TeacherAct only once the server has approved the application.
		server.approveTeacher(STUDENT_PHONE);
		assertTrue(openFromMain(main) instanceof TeacherAct);
	}

	/** 提交 again after an upload that got no answer sends the picked pictures once. */
	@Test
	public void resubmitAfterNoAnswer() throws Exception {
		TabMainActivity main = login(STUDENT_PHONE);
		Activity reg = openFromMain(main);
		pickPicture(reg, R.id.iv_teacherregister_id);
		// With the server down, the first submit gets no answer; idle() lets that failed attempt
		// run out before the restart.
		server.stop();
		click(reg, R.id.btn_me_teacherregister_sub);
		idle();
		// start() returns the new port. It is published under http.proxyPort, the property call()
		// builds its address from.
		System.setProperty("http.proxyPort", String.valueOf(server.start()));
		click(reg, R.id.btn_me_teacherregister_sub);
		waitForToast("资料已提交，请等待审核");
		// Rejecting makes the entry reopen the registration form, which loads what the server kept
		// into the Teacher statics that the last check reads.
		server.rejectTeacher(STUDENT_PHONE);
		openFromMain(main);
		assertEquals("", Teacher.teachimg); // the ID picture was not taken for a second certificate
	}

	/** 线下认证 → 确定 → 申请中; a second tap is refused locally. */
	@Test
	public void teacherHomeOfflineCertification() {
		// The teacher starts with a refused offline request, so the button offers a new one
		// through a confirm dialog.
		server.rejectOffline(TEACHER_PHONE);
		TeacherAct teacher = (TeacherAct) openFromMain(login(TEACHER_PHONE));
		assertEquals("王老师", text(teacher, R.id.tv_teacher_name));
		assertEquals("申请失败", text(teacher, R.id.tv_teacher_register));
		click(teacher, R.id.btn_teacher_register);
		tap(ShadowDialog.getLatestDialog(), R.id.btn_sure);
		waitForToast("线下认证申请已提交");
		assertEquals("申请中", text(teacher, R.id.tv_teacher_register));
		// In the 申请中 state a second tap is refused on the device, so the toast is there without
		// waiting.
		click(teacher, R.id.btn_teacher_register);
		assertEquals("请勿重复申请", lastToast());
	}

	/** Name, phone (a bad one refused), sex, area and head edited through their screens. */
	@Test
	public void teacherInfo() throws Exception {
		Activity info = openFrom(openFromMain(login(TEACHER_PHONE)), R.id.btn_teacher_info);
		modify(info, R.id.btn_teacher_info_name, "王明");
		Activity phone = openFrom(info, R.id.btn_teacher_info_phone);
		// "12345" fails the device's phone format check, so nothing is saved.
		type(phone, R.id.et_modfiy_teacher_info, "12345");
		click(phone, R.id.btn_modfiy_teacher_info);
		assertEquals("手机格式不正确", lastToast());
		returnTo(info, phone, R.id.et_modfiy_teacher_info, "13811112222", R.id.btn_modfiy_teacher_info);
		Activity sex = openFrom(info, R.id.btn_teacher_info_sex);
		((AdapterView<?>) sex.findViewById(R.id.lv_common_info)).performItemClick(null, 0, 0);
		waitUntil(finished(sex));
		resume(info);
		Activity area = openFrom(info, R.id.btn_teacher_info_area);
		final AdapterView<?> areas = (AdapterView<?>) area.findViewById(R.id.lv_common_info);
		// The area list fills from the server, so the test waits for all five entries before
		// clicking row 2 (朝阳区 in the final check).
		waitUntil(new Condition() {
			public boolean met() {
				return areas.getAdapter() != null && areas.getCount() == 5;
			}
		});
		areas.performItemClick(null, 2, 0);
		waitUntil(finished(area));
		// Unlike sex, the area choice reaches the info screen only through the returned result.
		shadowOf(info).receiveResult(area.getIntent(), shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
		// The head picture uploads as soon as it is picked, hence the wait for the upload toast.
		pickPicture(info, R.id.riv_teacher_info_head);
		waitForToast("头像上传成功");
		assertEquals("王明", text(info, R.id.tv_teacher_info_name));
		assertEquals("13811112222", text(info, R.id.tv_teacher_info_phone));
		assertEquals("女", text(info, R.id.tv_teacher_info_sex));
		assertEquals("朝阳区", text(info, R.id.tv_teacher_info_area));
		assertTrue(Teacher.head.contains("/Uploads/head/t501_"));
	}

	/** The introduction (empty refused) is saved and shown on the detail page. */
	@Test
	public void teacherIntroduction() {
		TabMainActivity main = login(TEACHER_PHONE);
		Activity intro = openFrom(openFromMain(main), R.id.btn_teacher_introduction);
		// An empty introduction is refused on the device before any request.
		type(intro, R.id.et_teacher_introduction_input, "");
		click(intro, R.id.btn_teacher_introduction_sub);
		assertEquals("请填写个人简介", lastToast());
		type(intro, R.id.et_teacher_introduction_input, "北师大毕业，专注初中数学。");
		click(intro, R.id.btn_teacher_introduction_sub);
		waitUntil(finished(intro));
		// The detail page is opened from home's first recommended row, which belongs to this
		// teacher, so it shows the saved text.
		assertEquals("北师大毕业，专注初中数学。", text(detail(main), R.id.tv_intro));
	}

	/** Teaching times picked cell by cell and by a whole day show on the detail page. */
	@Test
	public void teachingTimes() {
		TabMainActivity main = login(TEACHER_PHONE);
		Activity times = openFrom(openFromMain(main), R.id.btn_teacher_date);
		GridView cells = (GridView) times.findViewById(R.id.gv_day);
		// The grid has three cells per day, morning, afternoon and evening, so position = day×3 +
		// slot. The seeded set has cell 3, Monday evening, selected.
		assertEquals(Arrays.asList(3, 9, 15, 16, 17, 19, 20), selected(cells));
		cells.performItemClick(null, 0, 0); // Monday morning, beside Monday evening
		cells.performItemClick(null, 4, 0); // Tuesday afternoon
		cells.performItemClick(null, 8, 0); // Wednesday evening off
		((GridView) times.findViewById(R.id.gv_list)).performItemClick(null, 3, 0); // all Thursday
		click(times, R.id.btn_sure);
		waitUntil(finished(times));
		assertEquals("保存成功", lastToast());
		Activity detail = detail(main);
		// Traced: start {3,9,15,16,17,19,20}, add 1 and 5, drop 9, add 10–12, giving
		// {1,3,5,10,11,12,15,16,17,19,20}.
		assertEquals(Arrays.asList(1, 3, 5, 10, 11, 12, 15, 16, 17, 19, 20), selected((GridView) detail.findViewById(R.id.gv_day)));
		// A day counts as on if any of its cells is on. Wednesday lost its only cell (9), so day 3
		// is missing.
		assertEquals(Arrays.asList(1, 2, 4, 5, 6, 7), selected((GridView) detail.findViewById(R.id.gv_list)));
	}

	/** Add a course (empty title refused), edit a price, swipe-delete a course. */
	@Test
	public void publishedCourses() {
		Activity list = openFrom(openFromMain(login(TEACHER_PHONE)), R.id.btn_teacher_release);
		ListView rows = (ListView) list.findViewById(R.id.sml_message_show);
		// The teacher account is seeded with four courses.
		waitForRows(rows, 4);
		Activity add = openFrom(list, R.id.tv_include_bank_add);
		click(add, R.id.btn_me_add_publish_sub);
		assertEquals("请填写标题", lastToast());
		type(add, R.id.et_me_add_publish_title, "初一数学预习");
		type(add, R.id.et_me_add_publish_price, "90");
		// Position 6 of the phase chooser is 初一, as checked just below.
		choose(add, R.id.btn_me_add_publish_phase, 6);
		choose(add, R.id.btn_me_add_publish_subject, 1);
		assertEquals("初一", text(add, R.id.btn_me_add_publish_phase));
		returnTo(list, add, R.id.et_me_add_publish_price, "90", R.id.btn_me_add_publish_sub);
		// The new course comes first in the list, so row 0 carries its title and subject.
		waitForRows(rows, 5);
		assertEquals("初一数学预习", rowText(rows, 0, R.id.tv_teacher_listview_title));
		assertEquals("数学", rowText(rows, 0, R.id.tv_teacher_listview_subject));
		rows.performItemClick(null, 1, 0);
		// The edit screen is opened with its intent after a Parcel round trip, so its extras
		// arrive as a real launch would deliver them.
		returnTo(list, open(parcelled(shadowOf(list).getNextStartedActivity())), R.id.et_me_teacher_publish_price, "160", R.id.btn_me_teacher_publish_sub);
		assertEquals("￥160/小时", rowText(rows, 1, R.id.tv_teacher_listview_price));
		// Gives the list a real size so the swipe gesture has rows with a width and height to land
		// on.
		layOut(rows);
		swipeDelete(rows, 0);
		waitForRows(rows, 4);
		// With the new course deleted, the seeded course that was below it is first again.
		assertEquals("高三物理冲刺", rowText(rows, 0, R.id.tv_teacher_listview_title));
	}

	/** Payout (above the order refused), a refund agreed and one refused with a reason. */
	@Test
	public void teacherOrders() throws Exception {
		// The balance must cover both purchases, which buy() pays from the balance.
		server.addBalance(STUDENT_PHONE, "1000");
		String a = buy("1", "3");
		String b = buy("2", "2");
		call("StuApplyReturn", "pdcid", a, "reason", "时间冲突");
		call("StuApplyReturn", "pdcid", b, "reason", "孩子生病");
		Activity orders = openFrom(openFromMain(login(TEACHER_PHONE)), R.id.btn_teacher_course);
		AdapterView<?> rows = (AdapterView<?>) orders.findViewById(R.id.lm_list);
		// Row 1 is order a: 3 hours of course 1 come to 240, the total the payout screen shows.
		waitForRows(rows, 2); // newest first: b, a
		row(rows, 1).findViewById(R.id.btn_my_teaching_listview_noapply).performClick();
		Activity apply = next(orders);
		assertEquals("该订单总金额：￥240.0", text(apply, R.id.tv_apply_money_name));
		// 300 is above the 240 total, so it is refused on the device.
		type(apply, R.id.et_apply_name_money, "300");
		click(apply, R.id.btn_apply_money_sub);
		assertEquals("申请的金额不能大于总金额", lastToast());
		// "." holds no amount and gets the 'enter an amount' message instead of a number error.
		type(apply, R.id.et_apply_name_money, ".");
		click(apply, R.id.btn_apply_money_sub);
		assertEquals("请输入申请金额", lastToast());
		returnTo(orders, apply, R.id.et_apply_name_money, "100", R.id.btn_apply_money_sub);
		assertEquals("申请已提交，等待学生确认", lastToast());
		// After a payout request the row shows the applied state.
		assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.btn_my_teaching_listview_apply).getVisibility());
		// Row 0 is order b: 2 hours of course 2, so the refund dialog names 200元.
		row(rows, 0).findViewById(R.id.btn_my_teaching_listview_refund).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("是否同意退回来自学生 李华 的退款请求：200元", ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).getText().toString());
		tap(dialog, R.id.btn_sure);
		// An agreed refund removes the order from the list, leaving only a.
		waitForRows(rows, 1);
		assertEquals("已同意退款", lastToast());
		row(rows, 0).findViewById(R.id.btn_my_teaching_listview_refund).performClick();
		// Cancelling the refund dialog opens a screen for the refusal reason, which next(orders)
		// returns.
		tap(ShadowDialog.getLatestDialog(), R.id.btn_cancle);
		returnTo(orders, next(orders), R.id.et_my_teaching_why_input, "已上过两次课", R.id.btn_my_teaching_why_sub);
		assertEquals("已拒绝退款", lastToast());
		assertEquals(View.INVISIBLE, row(rows, 0).findViewById(R.id.btn_my_teaching_listview_refund).getVisibility());
	}

	/** 我的评价 lists the comments; a reply (empty refused) shows under its comment. */
	@Test
	public void commentsAndReply() {
		final Activity scores = openFrom(openFromMain(login(TEACHER_PHONE)), R.id.btn_teacher_evaluation);
		final AdapterView<?> rows = (AdapterView<?>) scores.findViewById(R.id.lm_list);
		waitForRows(rows, 2);
		// Position 2 of the wrapped adapter is the load-more footer behind the two comments.
		// Clicking it asks for a page that is empty, so the list marks itself as having no more
		// data.
		rows.getAdapter().getView(2, null, rows).performClick(); // load more: no third comment
		waitUntil(new Condition() {
			public boolean met() {
				return !((LoadMoreListView) rows).isHasMoreData();
			}
		});
		// The empty-list message stays hidden because comments exist.
		assertEquals(View.GONE, scores.findViewById(R.id.tv_message_show).getVisibility());
		// The two rows' order is not relied on. Whichever row still shows the reply button is the
		// comment without a reply.
		int open = row(rows, 0).findViewById(R.id.btn_reply).getVisibility() == View.VISIBLE ? 0 : 1;
		assertEquals("讲得很清楚，作业批改也认真。", rowText(rows, open, R.id.tv_teacher_score_context));
		row(rows, open).findViewById(R.id.btn_reply).performClick();
		Activity reply = next(scores);
		click(reply, R.id.btn_my_teaching_why_sub);
		assertEquals("请填写评论", lastToast());
		type(reply, R.id.et_my_teaching_why_input, "谢谢认可，我们继续努力！");
		click(reply, R.id.btn_my_teaching_why_sub);
		waitUntil(finished(reply));
		// The scores screen reloads on resume, and the row then shows the reply with its 回复：
		// prefix.
		resume(scores);
		// Copied into a final local for the anonymous Condition to read.
		final int row = open;
		waitUntil(new Condition() {
			public boolean met() {
				return "回复：谢谢认可，我们继续努力！".equals(rowText(rows, row, R.id.tv_reply));
			}
		});
	}

	/** 完善资料 with nothing new is refused; two other pictures are submitted and kept. */
	@Test
	public void completeMaterials() throws Exception {
		Activity home = openFromMain(login(TEACHER_PHONE));
		// This screen opens only after a server answer, so openAfterAnswer waits for it to start.
		Activity other = openAfterAnswer(home, R.id.btn_teacher_other);
		// Waits for the loading dialog to close so the submit below runs against the loaded form.
		waitUntil(new Condition() {
			public boolean met() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// Submitting with no new picture is refused on the device.
		click(other, R.id.btn_me_teacherregister_sub);
		assertEquals("不可提交审核", lastToast());
		pickPicture(other, R.id.iv_other_one);
		pickPicture(other, R.id.iv_other_two);
		click(other, R.id.btn_me_teacherregister_sub);
		// The server's answer comes as a dialog that has a btn_mid button. Tapping that button
		// closes the form.
		waitUntil(new Condition() {
			public boolean met() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d.isShowing() && d.findViewById(R.id.btn_mid) != null;
			}
		});
		tap(ShadowDialog.getLatestDialog(), R.id.btn_mid);
		assertTrue(other.isFinishing());
		// Reopening loads the stored paths into the Teacher statics. Slot 3 was never picked and
		// stays "".
		openAfterAnswer(home, R.id.btn_teacher_other);
		assertTrue(Teacher.otherimg1.startsWith("/Uploads/cert/t501_otherimg_1_"));
		assertTrue(Teacher.otherimg2.startsWith("/Uploads/cert/t501_otherimg_2_"));
		assertEquals("", Teacher.otherimg3);
	}

	/** 完善资料 without an ID picture on file: the screen loads; a slot picked twice and a second 提交 send each picture once. */
	@Test
	public void eachPictureSentOnce() throws Exception {
		// A fresh teacher with no ID picture on file, so the screen must load without one.
		server.addTeacher("13900000003", "赵老师", "90");
		final Activity other = openAfterAnswer(openFromMain(login("13900000003")), R.id.btn_teacher_other);
		waitUntil(new Condition() {
			public boolean met() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		pickPicture(other, R.id.iv_other_one);
		// The same slot is picked twice; only the latest picture may be sent.
		pickPicture(other, R.id.iv_other_one);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream(); // the server logs each upload's files
		// Server output goes to this buffer. Autoflush is on so every line lands before the count.
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			// Each round submits, waits for the answer dialog, and cancels it so the form stays
			// open for the next submit.
			for (int i = 0; i < 2; i++) { // 提交, back out of the answer, 提交 again
				click(other, R.id.btn_me_teacherregister_sub);
				waitUntil(new Condition() {
					public boolean met() {
						return ShadowDialog.getLatestDialog().findViewById(R.id.btn_mid) != null;
					}
				});
				ShadowDialog.getLatestDialog().cancel();
			}
		} finally {
			System.setOut(out);
		}
		// Two uploads with one "otherimg_1(" each split the log into three pieces.
		assertEquals(3, log.toString("UTF-8").split("otherimg_1\\(").length); // one in each upload
	}

	/** WeChat's refresh broadcast reaches the manifest receiver, which registers the app id. */
	@Test
	public void wechatRegistration() {
		startApp();
		// Cleared so only the receiver's handling of the broadcast can set it again.
		WXAPIFactory.registeredAppId = null;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		idle();
		assertEquals(Constants.APP_ID, WXAPIFactory.registeredAppId);
	}

	/** OrderStartAct's links and IntroductionAct's editor, opened as the manifest allows. */
	@Test
	public void undeclaredScreens() {
		TabMainActivity main = login(TEACHER_PHONE);
		// Both screens are started directly with explicit intents, not through the app's
		// navigation.
		Activity order = open(new Intent(main, OrderStartAct.class));
		assertTrue(openFrom(order, R.id.btn_register) instanceof LoginRegistAct);
		assertTrue(openFrom(order, R.id.btn_login_forget) instanceof LoginFindPwdAct);
		// The "remark" extra fills the editor with the current introduction.
		Activity intro = open(new Intent(main, IntroductionAct.class).putExtra("remark", "旧简介"));
		assertEquals("旧简介", text(intro, R.id.et_teacher_introduction_input));
		type(intro, R.id.et_teacher_introduction_input, "");
		click(intro, R.id.btn_teacher_introduction_sub);
		assertEquals("请填写个人简介", lastToast());
		type(intro, R.id.et_teacher_introduction_input, "新的简介");
		click(intro, R.id.btn_teacher_introduction_sub);
		waitUntil(finished(intro));
		// The new text returns in the result's "te_remark" extra and is also saved, since the
		// detail page shows it.
		assertEquals("新的简介", shadowOf(intro).getResultIntent().getStringExtra("te_remark"));
		assertEquals("新的简介", text(detail(main), R.id.tv_intro));
	}

	/** Me → 我是老师 (getTeaStatus) → the screen it opens. */
	static Activity openFromMain(TabMainActivity main) {
		return openAfterAnswer(main, R.id.btn_me_teacher);
	}

	/**
	 * For entries that start a screen only after a server answer. The wait peeks, so it does not
	 * consume the started intent that next(from) then takes.
	 */
	static Activity openAfterAnswer(final Activity from, int id) {
		click(from, id);
		waitUntil(new Condition() {
			public boolean met() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return next(from);
	}

	/** Opens the chooser from the button, taps its row and hands the choice back. */
	static void choose(Activity caller, int button, int position) {
		Activity chooser = openFrom(caller, button);
		final AdapterView<?> rows = (AdapterView<?>) chooser.findViewById(R.id.lv_common_info);
		waitUntil(new Condition() {
			public boolean met() {
				// More than three rows means the chooser's list has loaded from the server.
				return rows.getCount() > 3;
			}
		});
		rows.performItemClick(null, position, 0);
		waitUntil(finished(chooser));
		// Delivers the chooser's result to the caller as a real return would. idle() then lets the
		// caller handle it.
		shadowOf(caller).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		idle();
	}

	/** The intent as the started screen gets it: Android carries it to the other side in a Parcel. */
	static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds to the start so the copy is read from what was just written.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		// The copy is rebuilt from the parcel's bytes, so releasing the parcel leaves it intact.
		parcel.recycle();
		return copy;
	}

	/**
	 * Waits for an exact count of the list's own rows, so it serves both for a list that grows and
	 * for one that shrinks after a delete.
	 */
	static void waitForRows(final AdapterView<?> list, final int count) {
		waitUntil(new Condition() {
			public boolean met() {
				return list.getAdapter() != null && rows(list).getCount() == count;
			}
		});
	}

	/** The list's own rows, without a load-more footer. */
	static ListAdapter rows(AdapterView<?> list) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		// A wrapping adapter, as a load-more footer uses, is unwrapped so the footer is not
		// counted as a row.
		return adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/**
	 * Builds a new row view from the adapter each call, with no recycled view, so it shows the
	 * adapter's current data but is not the view on screen.
	 */
	static View row(AdapterView<?> list, int position) {
		return rows(list).getView(position, null, list);
	}

	static String rowText(AdapterView<?> list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** Lays the list out at a phone's size, as the screen would. */
	static void layOut(View list) {
		// Exact specs of 720×1200 force that size whatever the layout parameters ask for.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1200);
	}

	/** The student (13900000002) buys hours of a course with the balance on their phone; the order id. */
	static String buy(String course, String hours) throws Exception {
		// Pays from the balance, which the tests top up first. The number is the count of hours.
		call("userBuyCourse", "stid", "2", "tcid", course, "number", hours, "way", "4");
		// The first order on page 1 is taken as the one just bought, which relies on the newest
		// order coming first.
		return call("myBuyCourse", "stid", "2", "type", "0", "page", "1", "count", "10").getJSONArray("data").getJSONObject(0).getString("pdc_id");
	}

	/** A request from the other side's own phone, straight to the backend. */
	static JSONObject call(String method, String... params) throws Exception {
		JSONObject p = new JSONObject().put("method", method);
		// Parameters come as name/value pairs. An odd count makes params[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		// Talks to the server directly on 127.0.0.1. NO_PROXY keeps this request from being routed
		// through any proxy settings.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("http.proxyPort") + BackendServer.API).openConnection(Proxy.NO_PROXY);
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		// The server takes a form body with the JSON in one URL-encoded "parms" field.
		out.write(("parms=" + URLEncoder.encode(p.toString(), "UTF-8")).getBytes("UTF-8"));
		out.close();
		// A "\A" delimiter makes the whole response a single token.
		JSONObject answer = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		// Any status other than 1 fails the test with the whole answer as the message.
		assertEquals(answer.toString(), 1, answer.getInt("status"));
		return answer;
	}

	/**
	 * No wait here: it is for clicks that start their screen at once.
	 */
	static Activity openFrom(Activity from, int id) {
		click(from, id);
		return next(from);
	}

	/** Home → first recommended row → TeacherDetaitAct, once its page is bound. */
	static Activity detail(TabMainActivity main) {
		AdapterView<?> rows = null;
		// If no HomeFragment is attached, rows stays null and the click below throws.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof HomeFragment) {
				rows = (AdapterView<?>) f.getView().findViewById(R.id.lm_list);
			}
		}
		rows.performItemClick(null, 0, 0);
		final Activity detail = next(main);
		// The day grid gets its adapter only when the page is bound, so its checks would otherwise
		// read an empty grid.
		waitUntil(new Condition() {
			public boolean met() {
				return ((GridView) detail.findViewById(R.id.gv_day)).getAdapter() != null;
			}
		});
		return detail;
	}

	/** Opens TeacherModfiyAct from the info row, saves the value and hands the result back. */
	static void modify(Activity info, int row, String value) {
		returnTo(info, openFrom(info, row), R.id.et_modfiy_teacher_info, value, R.id.btn_modfiy_teacher_info);
	}

	/** Types the value, submits, and hands the screen's result back to its caller. */
	static void returnTo(Activity caller, Activity screen, int input, String value, int submit) {
		type(screen, input, value);
		click(screen, submit);
		// Waits for the screen to finish itself; until then its result code and intent are not
		// final.
		waitUntil(finished(screen));
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	/** Taps the picture view, picks a picture file in the device's gallery through SelectPicAct. */
	static void pickPicture(Activity caller, int view) throws Exception {
		Activity select = openFrom(caller, view);
		click(select, R.id.btn_pick_photo);
		Intent gallery = shadowOf(select).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// Writes a real PNG into the app's files directory so the app can decode the picked
		// picture like a gallery file.
		File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo" + SystemClock.uptimeMillis() + ".png");
		ImageIO.write(new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB), "png", picture);
		// Answers SelectPicAct's gallery request with that file's URI, and it is expected to
		// finish at once.
		shadowOf(select).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertTrue(select.isFinishing());
		// Passes the picker's result on to the screen that opened it.
		shadowOf(caller).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		idle();
	}

	/** The 1-based cells (or days) a time grid shows selected by their background. */
	static List<Integer> selected(GridView grid) {
		List<Integer> on = new ArrayList<Integer>();
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View cell = adapter.getView(i, null, grid).findViewById(R.id.tv_name);
			// The drawable resource the cell's background was made from tells whether the cell is
			// selected.
			int background = shadowOf(cell.getBackground()).getCreatedFromResId();
			if (background == R.drawable.btn_day_bg || background == R.drawable.btn_green_bg) {
				// Positions are stored 1-based, so position 0 is reported as 1.
				on.add(i + 1);
			}
		}
		return on;
	}

	/** The screen shows again after the one it opened has closed. */
	static void resume(Activity activity) {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnResume(activity);
		// idle() runs whatever the resumed screen queued, such as a reload.
		idle();
	}

	static void tap(Dialog dialog, int id) {
		// Fails if the dialog has already closed, instead of clicking a view nobody can see.
		assertTrue(dialog.isShowing());
		dialog.findViewById(id).performClick();
		idle();
	}
}
