/*
 * End-to-end tests that drive the student's message tab, "me" screens, avatar upload, profile
 * edits and bought-course orders through real activities under Robolectric, against the test
 * server inherited from AppTestBase. Each test logs in, taps through screens with the private
 * helpers at the bottom, and polls with waitUntil until the asynchronous loads settle before
 * asserting. Screens started for a result are handed their result by hand through returnResult,
 * because nothing here delivers it automatically. Several tests switch users, buying as the
 * student and acting as the teacher, so the server state written by one step is what the next step
 * reads.
 */
package com.belvitec.teachinginhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belvitec.teachinginhome.AppTestBase;
import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.SelectPicAct;
import com.belvitec.teachinginhome.ui.login.LoginStartAct;
import com.belvitec.teachinginhome.ui.me.StudentInfoAct;
import com.belvitec.teachinginhome.ui.msg.MessageFragment;
import com.belvitec.teachinginhome.ui.msg.MsgTextAct;
import com.belvitec.teachinginhome.ui.tab.TabMainActivity;
import com.belvitec.teachinginhome.ui.teacher.TeacherDetaitAct;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/** Messages and the student's "me" screens, run as the student uses them. */
public class MessagesAndCoursesJobsTest extends AppTestBase {

	/**
	 * The account every test logs in as; meTabAsksForLoginThenShowsTheStudent reaches it through
	 * the login screen rather than the login(String) shortcut.
	 */
	private static final String STUDENT_PHONE = "13900000002";

	/** LocalBroadcastManager is a process-wide singleton: without this, screens of earlier tests still receive. */
	@Before
	public void freshLocalBroadcasts() throws Exception {
		// Clearing the static field through reflection makes the next
		// LocalBroadcastManager.getInstance build a new instance, dropping receivers that earlier
		// tests' activities registered and never removed.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void messagesTabListsMessagesAndOpensThem() {
		final TabMainActivity main = login(STUDENT_PHONE);
		// Before the tab is opened the badge already counts both unread messages.
		assertEquals("2", text(main, R.id.tv_main_num));
		tab(main, "消息");
		final ListView list = messages(main, 2);
		assertEquals("新用户活动", rowText(list, 0, R.id.tv_item_fragment_message_title));
		assertEquals("欢迎加入", rowText(list, 1, R.id.tv_item_fragment_message_title));

		Activity text = openRow(main, list, 1);
		assertTrue(text instanceof MsgTextAct);
		assertEquals("欢迎加入", text(text, R.id.tv_msg_text_title));
		assertTrue(text(text, R.id.tv_msg_text_context).startsWith("欢迎使用上门家教平台"));
		assertEquals(View.GONE, text.findViewById(R.id.wv_msg_web).getVisibility());
		// Opening the plain-text message marks it read, so the badge drops from 2 to 1.
		waitUntil(badge(main, "1"));

		// Row 0 is a web message: its screen shows the WebView instead of the text views and loads
		// a URL built from the message id.
		Activity activity = openRow(main, list, 0);
		WebView web = (WebView) activity.findViewById(R.id.wv_msg_web);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("http://tutors.example/index.php/Home/Web/msg?id=2", shadowOf(web).getLastLoadedUrl());
		// With both messages read the badge is hidden, which badge(main, null) checks as GONE.
		waitUntil(badge(main, null));
	}

	@Test
	public void swipeMenuDeletesMessages() {
		TabMainActivity main = login(STUDENT_PHONE);
		tab(main, "消息");
		ListView list = messages(main, 2);
		// swipeDelete comes from the base class; after the first delete the list must settle at
		// one row, the other message.
		swipeDelete(list, 0);
		list = messages(main, 1);
		assertEquals("欢迎加入", rowText(list, 0, R.id.tv_item_fragment_message_title));
		swipeDelete(list, 0);
		final TextView empty = (TextView) main.findViewById(R.id.tv_message_show);
		// The empty-state label appears only after the last row is gone, so it is polled rather
		// than read at once.
		waitUntil(new Condition() {
			public boolean met() {
				return empty.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("暂无任何消息", empty.getText().toString());
		assertEquals(0, list.getAdapter().getCount());
	}

	/** The tab's view made again while the fragment stays keeps its rows; shown before it is attached, nothing breaks. */
	@Test
	public void messagesSurviveTheirViewMadeAgain() {
		TabMainActivity main = login(STUDENT_PHONE);
		tab(main, "消息");
		messages(main, 2);
		Fragment msg = BrowseBuyJobsTest.fragment(main, MessageFragment.class);
		// commitNow runs each transaction synchronously, so detach destroys the view and attach
		// builds it again before messages(main, 2) checks that the rows came back.
		main.getSupportFragmentManager().beginTransaction().detach(msg).commitNow();
		main.getSupportFragmentManager().beginTransaction().attach(msg).commitNow();
		messages(main, 2);
		// A fragment never added to an activity is told it is visible; the test passes as long as
		// this throws nothing.
		new MessageFragment().setUserVisibleHint(true);
	}

	@Test
	public void meTabAsksForLoginThenShowsTheStudent() {
		TabMainActivity main = startApp();
		Activity onTop = next(main); // the login screen the app opens on top: the user backs out of it
		// A back key press on the login screen that opens at startup must finish it, leaving the
		// tab activity usable while logged out.
		onTop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(onTop.isFinishing());
		tab(main, "我");
		// Logged out, the name field shows the login prompt, and the bought-courses button leads
		// to LoginStartAct instead of the list.
		assertEquals("点击登陆", text(main, R.id.tv_me_name));
		click(main, R.id.btn_me_bought);
		Activity login = next(main);
		assertTrue(login instanceof LoginStartAct);
		// Logging in through that screen returns a new tab activity, which replaces main for the
		// rest of the test.
		main = login(login, STUDENT_PHONE, "123456");
		tab(main, "我");
		assertEquals("李华", text(main, R.id.tv_me_name));
		click(main, R.id.btn_me_bought);
		assertEquals("已购课程", text(next(main), R.id.tv_name));
	}

	@Test
	public void avatarFromTheGalleryIsUploadedAndShown() throws Exception {
		TabMainActivity main = login(STUDENT_PHONE);
		tab(main, "我");
		click(main, R.id.riv_me_head);
		Activity pick = next(main);
		assertTrue(pick instanceof SelectPicAct);
		click(pick, R.id.btn_pick_photo);
		// getNextStartedActivity consumes the gallery intent, so the same intent object is what
		// receiveResult needs to match the request.
		Intent gallery = shadowOf(pick).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// A real PNG is written so the app has a decodable file behind the Uri it receives.
		File picture = new File(pick.getCacheDir(), "gallery_red.png");
		BufferedImage red = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 600; x++) {
			for (int y = 0; y < 400; y++) {
				red.setRGB(x, y, 0xE53935);
			}
		}
		ImageIO.write(red, "png", picture);
		// This delivers the gallery result to SelectPicAct; returnResult then passes
		// SelectPicAct's own result on to the tab activity.
		shadowOf(pick).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		returnResult(main, pick);
		waitForToast("头像上传成功");
		final ImageView head = (ImageView) main.findViewById(R.id.riv_me_head);
		waitUntil(new Condition() {
			public boolean met() {
				// The 600x400 gallery picture is waited for as a 200-wide head; the later 500x500
				// camera picture as 300, so a width change shows the second upload replaced the
				// first.
				return headSize(head) == 200;
			}
		});
		// 拍照: the camera writes its picture to the content:// Uri it is handed
		ShadowToast.reset();
		click(main, R.id.riv_me_head);
		Activity camera = next(main);
		click(camera, R.id.btn_take_photo);
		Intent take = shadowOf(camera).getNextStartedActivity();
		// The camera is stood in for by writing a JPEG to the EXTRA_OUTPUT Uri the app put in the
		// capture intent.
		OutputStream photo = camera.getContentResolver().openOutputStream((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		ImageIO.write(new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		photo.close();
		// The result carries no data Intent, since the picture is already behind the Uri the app
		// chose.
		shadowOf(camera).receiveResult(take, Activity.RESULT_OK, null);
		returnResult(main, camera);
		waitForToast("头像上传成功");
		waitUntil(new Condition() {
			public boolean met() {
				return headSize(head) == 300;
			}
		});
		click(main, R.id.btn_me_info);
		final Activity info = next(main);
		// The student info screen must load the same new head, again 300 wide.
		waitUntil(new Condition() {
			public boolean met() {
				return headSize((ImageView) info.findViewById(R.id.iv_student_img)) == 300;
			}
		});
	}

	@Test
	public void studentInfoEditsEachField() {
		TabMainActivity main = login(STUDENT_PHONE);
		tab(main, "我");
		click(main, R.id.btn_me_info);
		// kept as a controller so the screen can be resumed when SexAct closes, as Android does
		ActivityController<StudentInfoAct> infoCtl = Robolectric.buildActivity(StudentInfoAct.class, shadowOf(main).getNextStartedActivity()).setup();
		StudentInfoAct info = infoCtl.get();
		assertEquals("李华", text(info, R.id.tv_student_info_name));

		edit(info, R.id.btn_student_info_name, "李小华");
		edit(info, R.id.btn_student_info_age, "14");
		edit(info, R.id.btn_student_info_school, "北京四中");
		click(info, R.id.btn_student_info_phone);
		Activity phone = next(info);
		// A seven-digit number is rejected with a toast and the editor stays open, so the same
		// editor is reused for the valid number.
		type(phone, R.id.et_modfiy_teacher_info, "1380000");
		click(phone, R.id.btn_modfiy_teacher_info);
		assertEquals("手机格式不正确", lastToast());
		type(phone, R.id.et_modfiy_teacher_info, "13811112222");
		submit(info, phone, R.id.btn_modfiy_teacher_info);

		click(info, R.id.btn_student_info_sex);
		Activity sex = next(info);
		pickRow(sex, 0);
		// The sex choice is not passed through returnResult as grade and area are; the pause and
		// resume is what the info screen gets instead.
		infoCtl.pause().resume();
		click(info, R.id.btn_student_info_grade);
		Activity grade = next(info);
		// Row 8 of the grade picker and row 3 of the area picker give the 初三 and 海淀区 checked
		// below; row 0 of the sex picker gives 女.
		pickRow(grade, 8);
		returnResult(info, grade);
		click(info, R.id.btn_student_info_area);
		Activity area = next(info);
		pickRow(area, 3);
		returnResult(info, area);

		assertEquals("李小华", text(info, R.id.tv_student_info_name));
		assertEquals("14", text(info, R.id.tv_student_info_age));
		assertEquals("北京四中", text(info, R.id.tv_student_info_school));
		assertEquals("13811112222", text(info, R.id.tv_student_info_phone));
		assertEquals("女", text(info, R.id.tv_student_info_sex));
		assertEquals("初三", text(info, R.id.tv_student_info_grade));
		assertEquals("海淀区", text(info, R.id.tv_student_info_area));
	}


	@Test
	public void boughtCoursesListsUpcomingAndPastOrders() {
		// The balance lets buy() pay with the 同意(余额支付) button.
		server.addBalance(STUDENT_PHONE, "1000");
		TabMainActivity main = login(STUDENT_PHONE);
		buy(main, 0, 1);
		final Activity bought = bought(main);
		// The two courses just bought are the upcoming orders; the row bought with 2 hours shows
		// 2课时 and a total of ￥160.
		ListView list = orders(bought, 2);
		assertEquals("初二英语同步辅导", rowText(list, 0, R.id.tv_my_teaching_listview_title));
		assertEquals("小学数学思维提高", rowText(list, 1, R.id.tv_my_teaching_listview_title));
		assertEquals("2课时", rowText(list, 1, R.id.tv_my_teaching_listview_class));
		assertEquals("￥160", rowText(list, 1, R.id.tv_my_teaching_listview_money));

		click(bought, R.id.cb_teacher_my_teaching_past);
		list = orders(bought, 2);
		assertEquals("初三数学中考复习", rowText(list, 0, R.id.tv_my_teaching_listview_title));
		// The adapter's position 2 is the load-more footer after the two orders; its second child
		// is the tips text.
		ViewGroup footer = (ViewGroup) list.getAdapter().getView(2, null, list); // the load-more row at the bottom
		final TextView tips = (TextView) footer.getChildAt(1);
		footer.performClick();
		waitUntil(new Condition() {
			public boolean met() {
				return "没有更多数据了".equals(tips.getText().toString());
			}
		});
		// After the footer click says there is no more data, the count minus the footer is still
		// 2, so nothing was appended.
		assertEquals(2, orders(bought, 2).getAdapter().getCount() - 1);

		row(list, 0).findViewById(R.id.tv_my_teaching_listview_phone).performClick();
		// The phone field opens a dialog showing the teacher's number.
		assertEquals("13900000001", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_msg)).getText().toString());
		shadowOf(list).performItemClick(0);
		Activity detail = next(bought);
		assertEquals(TeacherDetaitAct.class, detail.getClass());
		// Tapping the row opens the teacher's detail screen with that teacher's id as a string
		// extra.
		assertEquals("501", detail.getIntent().getStringExtra("teacherId"));
	}

	@Test
	public void studentAgreesToOnePayoutAndRefusesAnother() {
		server.addBalance(STUDENT_PHONE, "1000");
		TabMainActivity main = login(STUDENT_PHONE);
		buy(main, 0, 1);
		// Logging out and in as the teacher lets the teacher ask for a payout of 50 on both sold
		// orders, which the student answers below.
		main = login(logout(main), TEACHER_PHONE, "123456");
		tab(main, "我");
		click(main, R.id.btn_me_teacher);
		waitUntil(started(main));
		Activity teacher = next(main);
		click(teacher, R.id.btn_teacher_course);
		Activity teaching = next(teacher);
		ListView sold = orders(teaching, 2);
		for (int i = 0; i < 2; i++) {
			// On the teacher's sold-order rows this button opens the payout request screen.
			row(sold, i).findViewById(R.id.btn_my_teaching_listview_noapply).performClick();
			Activity apply = next(teaching);
			type(apply, R.id.et_apply_name_money, "50");
			submit(teaching, apply, R.id.btn_apply_money_sub);
		}

		main = login(logout(main), STUDENT_PHONE, "123456");
		final Activity bought = bought(main);
		ListView list = orders(bought, 2);
		Button agree = (Button) row(list, 0).findViewById(R.id.btn_my_teaching_listview_refund);
		assertEquals("打款:同意/拒绝", agree.getText().toString());
		agree.performClick();
		dialogButton(R.id.btn_sure);
		waitForToast("已同意打款");
		// The list reloads after agreeing, so the row is looked up from a fresh orders() call
		// until it shows the paid amount.
		waitUntil(new Condition() {
			public boolean met() {
				ListView l = orders(bought, 2);
				return rowText(l, 0, R.id.tv_my_teaching_listview_yet).equals("已打款：￥50");
			}
		});
		row(list, 1).findViewById(R.id.btn_my_teaching_listview_refund).performClick();
		// Cancelling the payout dialog refuses it and opens the reason screen, which rejects an
		// empty reason with a toast.
		dialogButton(R.id.btn_cancle);
		Activity why = next(bought);
		click(why, R.id.btn_my_teaching_why_sub);
		assertEquals("请输入拒绝理由", lastToast());
		type(why, R.id.et_my_teaching_why_input, "老师还没来上课");
		submit(bought, why, R.id.btn_my_teaching_why_sub);
		assertEquals("已拒绝打款", rowText(list, 1, R.id.btn_my_teaching_listview_refund));
		row(list, 1).findViewById(R.id.btn_my_teaching_listview_refund).performClick(); // answered: no second dialog
		// The latest dialog is still the earlier one, now closed, so no new dialog was shown for
		// an answered payout.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		click(bought, R.id.cb_teacher_my_teaching_will);
		list = orders(bought, 2);
		assertEquals("已拒绝打款", rowText(list, 1, R.id.btn_my_teaching_listview_refund));
		// After the payout was agreed, row 0 no longer offers the payout button.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.btn_my_teaching_listview_refund).getVisibility());
	}

	@Test
	public void refundIsAskedWithAReason() {
		server.addBalance(STUDENT_PHONE, "1000");
		TabMainActivity main = login(STUDENT_PHONE);
		// Only course 0 is bought, so the upcoming list holds exactly one order.
		buy(main, 0);
		Activity bought = bought(main);
		ListView list = orders(bought, 1);
		row(list, 0).findViewById(R.id.btn_my_teaching_listview_noapply).performClick();
		Activity reason = next(bought);
		assertEquals("申请退款", text(reason, R.id.tv_name));
		click(reason, R.id.btn_my_teaching_why_sub);
		assertEquals("请输入拒绝理由", lastToast());
		// An empty reason keeps the refund screen open; only a typed reason lets submit see it
		// finish.
		assertTrue(!reason.isFinishing());
		type(reason, R.id.et_my_teaching_why_input, "时间安排不过来");
		submit(bought, reason, R.id.btn_my_teaching_why_sub);
		assertEquals("退款申请已提交", lastToast());
		click(bought, R.id.cb_teacher_my_teaching_will);
		list = orders(bought, 1);
		// After the refund request the row shows the 退款中 button in place of the refund button.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btn_my_teaching_listview_apply).getVisibility());
		assertEquals("退款中", rowText(list, 0, R.id.btn_my_teaching_listview_apply));
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.btn_my_teaching_listview_noapply).getVisibility());
	}

	@Test
	public void ratingShowsInTheTeachersComments() {
		server.addBalance(STUDENT_PHONE, "1000");
		TabMainActivity main = login(STUDENT_PHONE);
		// Course 1 is bought so the comment lands on the teacher whose detail is opened below.
		buy(main, 1);
		Activity bought = bought(main);
		ListView list = orders(bought, 1);
		row(list, 0).findViewById(R.id.btn_my_teaching_listview_grade).performClick();
		Activity grade = next(bought);
		click(grade, R.id.btn_my_grade);
		assertEquals("评价不能为空", lastToast());
		((RatingBar) grade.findViewById(R.id.ratingbar)).setRating(4);
		type(grade, R.id.et_my_grade, "英语口语提高很快");
		click(grade, R.id.btn_my_grade);
		waitUntil(finished(grade));
		assertEquals("评价成功", lastToast());

		shadowOf(list).performItemClick(0);
		Activity detail = next(bought);
		final ListView comments = (ListView) detail.findViewById(R.id.lv_comment);
		waitUntil(new Condition() {
			public boolean met() {
				// The teacher's comments are awaited as three entries, with the new one first.
				return comments.getAdapter() != null && comments.getAdapter().getCount() == 3;
			}
		});
		assertTrue(comments.getAdapter().getItem(0).toString().contains("英语口语提高很快"));
	}

	// ---------------------------------------------------------------- rules

	/** A read message greys its row; the badge counts unread messages only, so opening one again changes nothing. */
	@Test
	public void readStateGreysTheRowAndTheBadgeCountsUnreadOnly() {
		TabMainActivity main = login(STUDENT_PHONE);
		tab(main, "消息");
		ListView list = messages(main, 2);
		// Title colors are compared with UNREAD and READ, which the adapter sets per row.
		assertEquals(UNREAD, titleColor(list, 0));
		assertEquals(UNREAD, titleColor(list, 1));
		openRow(main, list, 1);
		waitUntil(badge(main, "1"));
		list = messages(main, 2);
		assertEquals(UNREAD, titleColor(list, 0));
		assertEquals(READ, titleColor(list, 1));
		openRow(main, list, 1);
		// idle() runs any pending badge update first, so waitUntil cannot pass on the old value
		// before a wrong change lands.
		idle();
		waitUntil(badge(main, "1"));
		assertEquals(READ, titleColor(messages(main, 2), 1));
	}

	/** Each order state shows its own buttons: upcoming offers refund and rating until used, past orders offer none. */
	@Test
	public void orderRowButtonsFollowTheOrderState() {
		server.addBalance(STUDENT_PHONE, "1000");
		TabMainActivity main = login(STUDENT_PHONE);
		buy(main, 0);
		Activity bought = bought(main);
		ListView list = orders(bought, 1);
		// A fresh upcoming order offers only refund and rating.
		assertButtons(row(list, 0), View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE);
		row(list, 0).findViewById(R.id.btn_my_teaching_listview_grade).performClick();
		Activity grade = next(bought);
		type(grade, R.id.et_my_grade, "很好");
		submit(bought, grade, R.id.btn_my_grade);
		// After rating, only the rate button disappears; refund stays.
		assertButtons(row(list, 0), View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE);

		click(bought, R.id.cb_teacher_my_teaching_past);
		list = orders(bought, 2);
		// Both past orders show none of the four buttons.
		assertButtons(row(list, 0), View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
		assertButtons(row(list, 1), View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
	}

	// ---------------------------------------------------------------- helpers

	private static final int UNREAD = Color.parseColor("#393939");
	/**
	 * Text colors of read and unread message titles, in the form returned by getCurrentTextColor.
	 */
	private static final int READ = Color.parseColor("#B9B7B7");

	private static int titleColor(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.tv_item_fragment_message_title)).getCurrentTextColor();
	}

	/** Visibility of the payout (打款), 退款中, 申请退款 and 评价 buttons of an order row. */
	private static void assertButtons(View row, int payout, int refunding, int refund, int rate) {
		// The view ids do not follow the parameter names: payout is the _refund id, refunding
		// _apply, refund _noapply and rate _grade.
		assertEquals(payout, row.findViewById(R.id.btn_my_teaching_listview_refund).getVisibility());
		assertEquals(refunding, row.findViewById(R.id.btn_my_teaching_listview_apply).getVisibility());
		assertEquals(refund, row.findViewById(R.id.btn_my_teaching_listview_noapply).getVisibility());
		assertEquals(rate, row.findViewById(R.id.btn_my_teaching_listview_grade).getVisibility());
	}

	private static Condition started(final Activity activity) {
		return new Condition() {
			public boolean met() {
				// peek leaves the intent in place so next() can still take it afterwards.
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		};
	}

	/** Me → 退出登录 → 好的; returns the login screen that opens. */
	private static Activity logout(TabMainActivity main) {
		tab(main, "我");
		click(main, R.id.btn_me_exit);
		dialogButton(R.id.btn_sure);
		// Confirming the exit dialog opens the login screen, which callers pass straight to
		// login(Activity, ...).
		return next(main);
	}

	/** Taps a button of the dialog showing last. */
	private static void dialogButton(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(id).performClick();
		// idle() lets work posted by the click run before the caller goes on.
		idle();
	}

	/** Home → first teacher row → 购买 on each course row given: 2 hours, paid with the balance. */
	private static void buy(TabMainActivity main, int... courses) {
		tab(main, "首页");
		final ListView home = (ListView) main.findViewById(R.id.lm_list);
		waitUntil(new Condition() {
			public boolean met() {
				// The home list is polled until it has more than one item before row 0, the first
				// teacher, is tapped.
				return home.getAdapter() != null && home.getAdapter().getCount() > 1;
			}
		});
		shadowOf(home).performItemClick(0);
		Activity detail = next(main);
		final ListView list = (ListView) detail.findViewById(R.id.lv_course);
		waitUntil(new Condition() {
			public boolean met() {
				// The teacher's detail must show all four course rows, laid out, before a course
				// index is used.
				return list.getAdapter() != null && list.getAdapter().getCount() == 4 && list.getChildCount() > 0;
			}
		});
		// Courses are bought in the given order; with no indexes the method only opens the
		// teacher's detail.
		for (int course : courses) {
			row(list, course).findViewById(R.id.tv_bugCourse).performClick();
			Activity buy = next(detail);
			type(buy, R.id.et_courseTime, "2");
			click(buy, R.id.btn_sure);
			waitUntil(new Condition() {
				public boolean met() {
					Dialog d = ShadowDialog.getLatestDialog();
					// The purchase is confirmed only once the payment dialog shows the
					// balance-payment label on btn_sure.
					return d != null && d.isShowing() && d.findViewById(R.id.btn_sure) != null
							&& "同意(余额支付)".equals(((TextView) d.findViewById(R.id.btn_sure)).getText().toString());
				}
			});
			dialogButton(R.id.btn_sure);
			// Waiting for the purchase screen to finish makes each order exist before the next
			// course is bought.
			waitUntil(finished(buy));
		}
	}

	/** Me → 已购课程. */
	private static Activity bought(TabMainActivity main) {
		tab(main, "我");
		click(main, R.id.btn_me_bought);
		return next(main);
	}

	/** The order list of BoughtCourseAct or TeacherMyTeachingAct once it shows the given number of orders. */
	private static ListView orders(Activity screen, final int count) {
		final ListView list = (ListView) screen.findViewById(R.id.lm_list);
		waitUntil(new Condition() {
			public boolean met() {
				// the adapter counts the load-more footer too
				return list.getAdapter() != null && list.getAdapter().getCount() == count + 1 && list.getChildCount() > 0;
			}
		});
		return list;
	}

	/** Taps the bottom tab with the given text. */
	private static void tab(TabMainActivity main, String name) {
		// The tab bar is searched for the matching text; a tab that is not found fails the test.
		assertTrue(clickText(main.tbv_main, name));
		idle();
	}

	private static boolean clickText(View view, String text) {
		// The first TextView whose text matches is clicked, searching depth first; if its click
		// returns false the search goes on to later siblings.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The unread badge shows the count, or is hidden for null. */
	private static Condition badge(final TabMainActivity main, final String count) {
		return new Condition() {
			public boolean met() {
				View num = main.findViewById(R.id.tv_main_num);
				// With count null the badge must be GONE; otherwise it must be VISIBLE and show
				// exactly that text, e.g. badge(main, "1").
				return count == null ? num.getVisibility() == View.GONE
						: num.getVisibility() == View.VISIBLE && count.equals(text(main, R.id.tv_main_num));
			}
		};
	}

	/** The message list once it holds the given number of rows, laid out. */
	private static ListView messages(final TabMainActivity main, final int count) {
		final ListView list = (ListView) main.findViewById(R.id.sml_message_show);
		waitUntil(new Condition() {
			public boolean met() {
				// The message list has no footer, so adapter count and laid-out child count must
				// both equal count.
				return list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() == count;
			}
		});
		return list;
	}

	/** The row's view, scrolled into sight first as the user would. */
	private static View row(ListView list, int position) {
		// Off-screen positions are scrolled to with setSelection and laid out by idle(); the child
		// index is then position minus the first visible position, e.g. position 8 with row 6
		// first gives child 2.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			idle();
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** Taps a message row and returns the message screen it opens. */
	private static Activity openRow(TabMainActivity main, ListView list, int position) {
		// The click goes through the ListView with the row's real view, so the adapter's
		// item-click listener runs as it would for a tap.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		waitUntil(new Condition() {
			public boolean met() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		return next(main);
	}

	/** Hands the finished activity's result back to the one that started it, as Android does. */
	private static void returnResult(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		// The finished activity's own intent stands for the request, and its recorded result code
		// and data are delivered to the caller.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** Opens an editor from the info screen, types the value and saves it. */
	private static void edit(Activity info, int entry, String value) {
		click(info, entry);
		Activity editor = next(info);
		type(editor, R.id.et_modfiy_teacher_info, value);
		// submit waits for the editor to finish before handing its result back, so the info screen
		// sees each value in turn.
		submit(info, editor, R.id.btn_modfiy_teacher_info);
	}

	private static void submit(Activity caller, Activity editor, int button) {
		click(editor, button);
		waitUntil(finished(editor));
		returnResult(caller, editor);
	}

	/** Waits for the list of a picker screen, taps a row and waits for the screen to close. */
	private static void pickRow(Activity picker, int position) {
		// Picker rows come from a list that loads asynchronously, so it is awaited before tapping
		// a position.
		final ListView list = (ListView) picker.findViewById(R.id.lv_common_info);
		waitUntil(new Condition() {
			public boolean met() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		shadowOf(list).performItemClick(position);
		waitUntil(finished(picker));
	}

	/** The width of the round head shown: the uploaded 300x200 head gives a 200 circle, the seeded default 96. */
	private static int headSize(ImageView view) {
		Drawable d = view.getDrawable();
		// A missing drawable counts as width 0, so waits on a size keep polling until an image is
		// set.
		return d == null ? 0 : d.getIntrinsicWidth();
	}
}
