/*
 * Exercises browsing and buying: home slides, paging and refresh, stage shortcuts into the teacher
 * tab, its price order and popup filters, the detail page with collecting and certification, and
 * purchases paid from the balance or online. Data come from the server's seed plus courses that
 * teacher() posts straight to the backend as the seeded teacher, over HTTP to the port in the
 * http.proxyPort property. Screens are driven by clicks and by real touch sequences from drag(),
 * and asynchronous results are awaited with Condition objects from rows, footer, titleAt, visible
 * and dialogShows. Every list adapter counts one extra entry, its footer, so n rows means
 * getCount() == n + 1.
 */
package com.belvitec.teachinginhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belvitec.teachinginhome.AppTestBase;
import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.ui.home.HomeFragment;
import com.belvitec.teachinginhome.ui.login.LoginStartAct;
import com.belvitec.teachinginhome.ui.tab.TabMainActivity;
import com.belvitec.teachinginhome.ui.teacher.TeacherDetaitAct;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class BrowseBuyJobsTest extends AppTestBase {

	/**
	 * The seeded student used for every login and balance change here.
	 */
	private static final String STUDENT_PHONE = "13900000002";

	/** Slides with dots, 15 rows a page, load more at the foot, pull to refresh, slide/row/phone taps. */
	@Test
	public void homeTab() throws Exception {
		// Published before startApp so the first list request already sees them; the page size is
		// 15.
		publish(14); // 18 courses: a full first page and 3 more
		TabMainActivity main = startApp();
		// Takes the login screen's intent off the queue so next(main) below returns what the taps
		// open.
		shadowOf(main).getNextStartedActivity(); // the login screen on top: the user looks at the home tab first
		View home = fragment(main, HomeFragment.class).getView();
		ListView list = (ListView) home.findViewById(R.id.lm_list);
		// 15 rows means the adapter counts 16 with its footer.
		waitUntil(rows(list, 15));
		ViewGroup icv = (ViewGroup) home.findViewById(R.id.icv_ad);
		// Child 0 of the slide view is the pager and child 1 the row of dots: two dots for two
		// slides, the first drawn selected.
		ViewGroup dots = (ViewGroup) icv.getChildAt(1);
		assertEquals(2, dots.getChildCount());
		assertEquals(R.mipmap.dot_selected1, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.mipmap.dot_unselected1, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());

		((ViewPager) icv.getChildAt(0)).getChildAt(0).performClick();
		Activity web = next(main);
		assertEquals("暑期名师一对一", text(web, R.id.tv_name));
		assertEquals("http://tutors.example/index.php/Home/Web/slide?id=1", shadowOf((WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl());

		// Row 0 opens the detail page with the teacher id "501" as an extra.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail = next(main);
		assertTrue(detail instanceof TeacherDetaitAct);
		assertEquals("501", detail.getIntent().getStringExtra("teacherId"));

		View ptv = home.findViewById(R.id.ptv_layout);
		// From y 100 to -3000 in 62 moves of 50 pixels.
		drag(ptv, 100, -3000); // to the foot: the next page loads
		waitUntil(rows(list, 18));
		// Position 17, the last of 18 rows, holds the 14th published course.
		assertEquals("小学语文阅读14", ((Map) list.getItemAtPosition(17)).get("tc_title"));
		drag(ptv, 100, -1000); // the foot again: no more pages
		// The third page request returns nothing, so the footer shows the no-more tip.
		waitUntil(footer(list, "没有更多数据了"));

		// Back to the top; the second drag then pulls the header down 400 pixels, 8 moves, far
		// enough to refresh.
		drag(ptv, 20, 3500); // back to the top
		drag(ptv, 20, 420); // pulled down: refreshes
		waitUntil(rows(list, 15));
		// Right after the refresh the header shows its success text; after 500 ms more it is back
		// to the pull prompt.
		assertEquals("刷新成功", headerText(ptv));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("下拉刷新", headerText(ptv));
		// The earlier no-more state is cleared by the refresh, so dragging to the foot loads page
		// 2 again.
		drag(ptv, 100, -3000); // the refresh turned paging back on
		waitUntil(rows(list, 18));

		// Tapping a row's phone while logged out opens the login screen instead of calling.
		list.getChildAt(0).findViewById(R.id.tv_phone).performClick();
		Activity loginFirst = next(main);
		assertTrue(loginFirst instanceof LoginStartAct);
		TabMainActivity main2 = login(loginFirst, STUDENT_PHONE, "123456");
		ListView list2 = (ListView) fragment(main2, HomeFragment.class).getView().findViewById(R.id.lm_list);
		waitUntil(rows(list2, 15));
		list2.getChildAt(0).findViewById(R.id.tv_phone).performClick();
		assertTrue(dialogShows("13900000001").met());
		dialogButton(R.id.btn_sure).performClick(); // 拨打
		// After logging in, confirming the dialog starts ACTION_CALL with the teacher's tel URI.
		Intent call = shadowOf(main2).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000001", call.getDataString());
	}

	/** A list tab's view made again while its fragment stays shows page 1 in the new list. */
	@Test
	public void listViewsMadeAgain() throws Exception {
		publish(14);
		TabMainActivity main = startApp();
		// The same check for the home list and for the teacher tab's list.
		for (Fragment f : new Fragment[] { fragment(main, HomeFragment.class), main.teacherFragment }) {
			ListView list = (ListView) f.getView().findViewById(R.id.lm_list);
			waitUntil(rows(list, 15));
			drag(f.getView().findViewById(R.id.ptv_layout), 100, -3000);
			waitUntil(rows(list, 18));
			// Put at the top so the rebuilt list starts at the same place.
			list.setSelection(0); // back at the top, where the new list starts too
			idle();
			// Detaching and attaching with commitNow destroys and rebuilds the fragment's view
			// while the fragment object stays, so the list is looked up again.
			main.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
			main.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
			list = (ListView) f.getView().findViewById(R.id.lm_list);
			waitUntil(rows(list, 15));
			idle();
			// 15 rows plus footer: the 3 rows of page 2 are not carried into the new list.
			assertEquals(16, list.getAdapter().getCount());
		}
	}

	/** 小学/初中/高中 on the home tab show the 名师 tab filtered by that stage. */
	@Test
	public void homeStages() {
		TabMainActivity main = startApp();
		View home = fragment(main, HomeFragment.class).getView();
		// Read before the teacher tab is shown; the 4 rows awaited are the seeded courses.
		ListView list = (ListView) main.teacherFragment.getView().findViewById(R.id.lm_list);
		waitUntil(rows(list, 4));
		home.findViewById(R.id.tv_primarySchool).performClick();
		// Pager item 1 is the teacher tab.
		assertEquals(1, main.tbv_main.getViewPager().getCurrentItem());
		waitUntil(rows(list, 1));
		idle();
		assertEquals("小学数学思维提高", title(list, 0));
		// tab() only returns the view; this click goes back to the home tab.
		tab(main, "首页").performClick();
		home.findViewById(R.id.tv_middleSchool).performClick();
		waitUntil(rows(list, 2));
		idle();
		assertEquals("初二英语同步辅导", title(list, 0));
		assertEquals("初三数学中考复习", title(list, 1));
	}

	/** The 名师 tab: rows, load more, 价格 order, 年级/科目/位置 filters from the popup (first row 不限), empty result. */
	@Test
	public void teacherTab() throws Exception {
		publish(14);
		TabMainActivity main = startApp();
		tab(main, "名师").performClick();
		View teachers = main.teacherFragment.getView();
		ListView list = (ListView) teachers.findViewById(R.id.lm_list);
		waitUntil(rows(list, 15));
		drag(teachers.findViewById(R.id.ptv_layout), 100, -3000);
		waitUntil(rows(list, 18));

		// Checking cb_price sorts by price upwards; published prices are 60 + i, so course 1 at 60
		// comes first and course 2 at 61 second.
		teachers.findViewById(R.id.ll_price).performClick(); // cheapest first
		waitUntil(titleAt(list, 0, "小学语文阅读1"));
		assertTrue(((CheckBox) teachers.findViewById(R.id.cb_price)).isChecked());
		assertEquals("小学语文阅读2", title(list, 1));
		teachers.findViewById(R.id.ll_price).performClick(); // back to the default order
		waitUntil(titleAt(list, 0, "小学数学思维提高"));

		teachers.findViewById(R.id.tv_grade).performClick();
		// Row 0 of the options is the no-filter row, so row n is grade n here.
		ListView options = popupList();
		assertEquals("不限", title(options, 0));
		assertEquals("一年级", title(options, 1));
		options.performItemClick(null, 8, 8); // 初二
		waitUntil(rows(list, 1));
		assertEquals("初二", text(main, R.id.tv_grade));
		assertEquals("初二英语同步辅导", title(list, 0));

		teachers.findViewById(R.id.tv_subject).performClick();
		// Grade and subject apply together; with no match the empty view shows.
		popupList().performItemClick(null, 2, 2); // 数学: none in 初二
		waitUntil(visible(teachers.findViewById(R.id.tv_empty)));
		assertEquals("数学", text(main, R.id.tv_subject));
		teachers.findViewById(R.id.tv_grade).performClick();
		// Clearing the grade restores its label and hides the empty view while the subject filter
		// stays, leaving 2 rows.
		popupList().performItemClick(null, 0, 0); // 不限
		waitUntil(rows(list, 2));
		assertEquals("年级", text(main, R.id.tv_grade));
		assertEquals(View.GONE, teachers.findViewById(R.id.tv_empty).getVisibility());
		assertEquals("初三数学中考复习", title(list, 1));
		teachers.findViewById(R.id.tv_place).performClick();
		// The place filter adds to the subject filter, matching nobody.
		popupList().performItemClick(null, 1, 1); // 东城区: nobody teaches 数学 there
		waitUntil(visible(teachers.findViewById(R.id.tv_empty)));
		assertEquals("东城区", text(main, R.id.tv_place));
	}

	/** The detail page from a home row: profile, certified mark, courses, weekly grids, comments with stars and replies, phone. */
	@Test
	public void teacherDetail() {
		TabMainActivity main = login(STUDENT_PHONE);
		Activity detail = openDetail(main);
		assertEquals("王老师", text(detail, R.id.tv_teacher_name));
		assertEquals("北京师范大学", text(detail, R.id.tv_teacherAddress));
		assertEquals("教龄10年", text(detail, R.id.tv_teacherWorkYear));
		assertEquals("十年一线教学经验，擅长中小学数学、英语和物理辅导。", text(detail, R.id.tv_intro));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.v_certificate).getVisibility());
		ListView courses = (ListView) detail.findViewById(R.id.lv_course);
		// The detail page lists 4 courses.
		assertEquals(4, courses.getAdapter().getCount());
		View course = courses.getAdapter().getView(2, null, courses);
		// textIn puts a space after every text, hence the trailing space.
		assertEquals("初三数学中考复习 初三 数学 ￥120/小时 购买 ", textIn(course));
		GridView days = (GridView) detail.findViewById(R.id.gv_day);
		String chosen = "";
		// Each of the 21 cells is built from the adapter; a cell counts as chosen when its text
		// colour is white, recorded 1-based.
		for (int i = 0; i < 21; i++) {
			TextView cell = (TextView) days.getAdapter().getView(i, null, days).findViewById(R.id.tv_name);
			if (cell.getCurrentTextColor() == detail.getResources().getColor(R.color.white)) {
				chosen += (i + 1) + " ";
			}
		}
		assertEquals("3 9 15 16 17 19 20 ", chosen);
		ListView comments = (ListView) detail.findViewById(R.id.lv_comment);
		View first = comments.getAdapter().getView(0, null, comments);
		View second = comments.getAdapter().getView(1, null, comments);
		// Exactly 4 stars (delta 0); a comment without a reply hides the reply line.
		assertEquals(4f, ((RatingBar) first.findViewById(R.id.ratingbar)).getRating(), 0);
		assertEquals(View.GONE, first.findViewById(R.id.tv_reply).getVisibility());
		assertEquals(5f, ((RatingBar) second.findViewById(R.id.ratingbar)).getRating(), 0);
		assertEquals("老师回复：谢谢认可，继续加油！", ((TextView) second.findViewById(R.id.tv_reply)).getText().toString());

		click(detail, R.id.tv_phone);
		assertTrue(dialogShows("13900000001").met());
		dialogButton(R.id.btn_sure).performClick();
		assertEquals("tel:13900000001", shadowOf(detail).getNextStartedActivity().getDataString());
	}

	/** The heart on the detail page follows the server: collect, still collected on reopening, uncollect. */
	@Test
	public void collect() {
		TabMainActivity main = login(STUDENT_PHONE);
		Activity detail = openDetail(main);
		CheckBox heart = (CheckBox) detail.findViewById(R.id.cb_collenction);
		assertFalse(heart.isChecked());
		click(detail, R.id.fl_collenction);
		waitForToast("收藏成功");
		assertTrue(heart.isChecked());
		// Reopening loads the heart from the server, which still has it collected.
		detail = openDetail(main);
		heart = (CheckBox) detail.findViewById(R.id.cb_collenction);
		assertTrue(heart.isChecked());
		click(detail, R.id.fl_collenction);
		waitForToast("已取消收藏");
		assertFalse(heart.isChecked());
		assertFalse(((CheckBox) openDetail(main).findViewById(R.id.cb_collenction)).isChecked());
	}

	/** 认证 on the detail page: approved certificates show their date, the others are greyed with 未认证. */
	@Test
	public void certification() {
		TabMainActivity main = login(STUDENT_PHONE);
		Activity detail = openDetail(main);
		click(detail, R.id.tv_teacherCertificate);
		// Final so the anonymous Condition can read it.
		final Activity cert = next(detail);
		waitUntil(new Condition() {
			public boolean met() {
				// Waits for the other-material line to show its unapproved text before reading the
				// dates.
				return text(cert, R.id.tv_other_show).equals("其他材料未认证");
			}
		});
		// Expected dates are today's date as yyyy-MM-dd in the JVM's default time zone.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(today, text(cert, R.id.tv_id_time));
		assertEquals(today, text(cert, R.id.tv_qualification_time));
		assertEquals(today, text(cert, R.id.tv_record_time));
		assertEquals("身份证已认证", text(cert, R.id.tv_crad));
		assertEquals(R.mipmap.certification_id, resOf(cert, R.id.iv_card));
		// Unapproved items show a different image from the plain resource, and no date.
		assertNotEquals(R.mipmap.other, resOf(cert, R.id.iv_other)); // greyed copy
		assertEquals("", text(cert, R.id.tv_other_time));
	}

	/** Buy 2 hours of a course with the balance; an empty number of hours is refused first. */
	@Test
	public void buyWithBalance() {
		// 500 on the balance before logging in.
		server.addBalance(STUDENT_PHONE, "500");
		TabMainActivity main = login(STUDENT_PHONE);
		Activity detail = openDetail(main);
		Activity buy = buyCourse(detail, 0);
		assertEquals("阶段:五年级", text(buy, R.id.tv_grade));
		assertEquals("科目:数学", text(buy, R.id.tv_subject));
		assertEquals("单价:￥80/课", text(buy, R.id.tv_price));
		click(buy, R.id.btn_sure);
		// Empty hours are refused locally with a toast.
		assertEquals("请输入课时", lastToast());
		type(buy, R.id.et_courseTime, "2");
		// 2 hours at 80 gives 160, shown with one decimal place.
		assertEquals("￥160.0", text(buy, R.id.tv_totalPrice));
		click(buy, R.id.btn_sure);
		// The message is matched exactly, leading spaces included.
		waitUntil(dialogShows("  你现在还是有500元余额，是否使用余额支付？"));
		dialogButton(R.id.btn_sure).performClick(); // 同意(余额支付)
		waitForToast("购买成功");
		assertTrue(buy.isFinishing());

		tab(main, "我").performClick();
		click(main, R.id.btn_me_balance);
		// 500 minus the 160 paid leaves 340.
		assertEquals("余额：340元", text(next(main), R.id.tv_me_wallet_money));
		click(main, R.id.btn_me_bought);
		ListView bought = (ListView) next(main).findViewById(R.id.lm_list);
		waitUntil(rows(bought, 1));
		assertEquals("小学数学思维提高", title(bought, 0));
	}

	/** No balance: the pay screen shows the amount; Alipay and WeChat (stand-ins) leave it unpaid. */
	@Test
	public void buyOnline() {
		TabMainActivity main = login(STUDENT_PHONE);
		// Course row 1 costs 100 an hour; with no balance the buy screen finishes and opens the
		// pay screen without asking, for 3 × 100 = 300.
		Activity buy = buyCourse(openDetail(main), 1);
		type(buy, R.id.et_courseTime, "3");
		click(buy, R.id.btn_sure);
		waitUntil(finished(buy));
		Activity pay = next(buy);
		assertEquals("需要支付的金额：300元", text(pay, R.id.tv_buy_course_pay));
		click(pay, R.id.tv_pay_common_ailpay);
		// The first option fails with a toast and leaves the pay screen open.
		waitForToast("支付失败");
		assertFalse(pay.isFinishing());
		click(pay, R.id.tv_pay_common_wechat);
		// The second option finishes the pay screen and shows a tip dialog instead.
		waitUntil(finished(pay));
		assertEquals("未安装微信或微信版本过低,请先下载安装",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipTextView)).getText().toString());
	}

	/* ------------------------------ rules the jobs rest on ------------------------------ */

	/** 名师 tab: an empty further page keeps the rows; a new filter asks page 1 again; a home stage keeps the tab's subject. */
	@Test
	public void teacherTabPagingAndFilters() throws Exception {
		publish(14); // 15 courses of 小学, 14 of them 三年级语文
		TabMainActivity main = startApp();
		tab(main, "名师").performClick();
		View teachers = main.teacherFragment.getView();
		ListView list = (ListView) teachers.findViewById(R.id.lm_list);
		View ptv = teachers.findViewById(R.id.ptv_layout);
		waitUntil(rows(list, 15));
		drag(ptv, 100, -3000);
		waitUntil(rows(list, 18));
		// The empty third page keeps all 18 rows and does not show the empty view.
		drag(ptv, 100, -1000);
		waitUntil(footer(list, "没有更多数据了"));
		assertEquals(18, list.getAdapter().getCount() - 1);
		assertEquals(View.GONE, teachers.findViewById(R.id.tv_empty).getVisibility());

		teachers.findViewById(R.id.tv_grade).performClick();
		// Index 3 is the third grade; the list reloads from page 1 with its 14 courses.
		popupList().performItemClick(null, 3, 3); // 三年级, from page 1 again
		waitUntil(rows(list, 14));
		teachers.findViewById(R.id.tv_grade).performClick();
		// No grade again: the first page of 18 courses, 15 rows.
		popupList().performItemClick(null, 0, 0);
		waitUntil(rows(list, 15));
		teachers.findViewById(R.id.tv_subject).performClick();
		popupList().performItemClick(null, 2, 2); // 数学
		waitUntil(rows(list, 2));

		tab(main, "首页").performClick();
		// The home stage shortcut keeps the subject already chosen on the teacher tab, so only one
		// course matches.
		fragment(main, HomeFragment.class).getView().findViewById(R.id.tv_primarySchool).performClick();
		waitUntil(rows(list, 1));
		idle();
		assertEquals(1, list.getAdapter().getCount() - 1);
		assertEquals("小学数学思维提高", title(list, 0));
	}

	/** The heart: logged out the server refuses and it stays empty; uncollecting on the page that collected works. */
	@Test
	public void favouriteState() {
		TabMainActivity main = startApp();
		// Kept to open the login screen later with open().
		Intent login = shadowOf(main).getNextStartedActivity();
		Activity detail = openDetail(main);
		click(detail, R.id.fl_collenction);
		// Logged out, the server refuses, and the heart stays empty because it follows only the
		// server's answer.
		waitForToast("请先登录");
		assertFalse(((CheckBox) detail.findViewById(R.id.cb_collenction)).isChecked());

		main = login(open(login), STUDENT_PHONE, "123456");
		detail = openDetail(main);
		CheckBox heart = (CheckBox) detail.findViewById(R.id.cb_collenction);
		// Collecting and then uncollecting on the same page must leave the heart empty, also after
		// reopening.
		click(detail, R.id.fl_collenction);
		waitForToast("收藏成功");
		click(detail, R.id.fl_collenction);
		waitForToast("已取消收藏");
		assertFalse(heart.isChecked());
		assertFalse(((CheckBox) openDetail(main).findViewById(R.id.cb_collenction)).isChecked());
	}

	/** Buying: the server's refusal shows as a dialog; a short balance pays the rest online (way 3); refusing the balance pays all online. */
	@Test
	public void balanceBranches() {
		server.addBalance(STUDENT_PHONE, "100");
		TabMainActivity main = login(STUDENT_PHONE);
		Activity detail = openDetail(main);
		Activity buy = buyCourse(detail, 0); // 80 an hour
		// Zero hours passes the local check; the server's refusal shows as a dialog, not a toast.
		type(buy, R.id.et_courseTime, "0");
		click(buy, R.id.btn_sure);
		waitUntil(dialogShows("请输入正确的课时数"));

		type(buy, R.id.et_courseTime, "2");
		click(buy, R.id.btn_sure);
		// 2 × 80 = 160 exceeds the 100 balance, so the whole balance is used and the remaining 60
		// is paid online.
		waitUntil(dialogShows("   你现在还有100元余额，是否使用所有余额？不足部分60元以在线方式支付"));
		dialogButton(R.id.btn_sure).performClick(); // 支付确认
		Activity pay = next(buy);
		assertEquals("需要支付的金额：60元", text(pay, R.id.tv_buy_course_pay));
		// Both the part payment and the full online payment use way "3".
		assertEquals("3", pay.getIntent().getStringExtra("way"));

		buy = buyCourse(detail, 0);
		type(buy, R.id.et_courseTime, "1");
		click(buy, R.id.btn_sure);
		// 1 × 80 fits in the 100 balance, so the plain balance question shows; refusing pays all
		// 80 online.
		waitUntil(dialogShows("  你现在还是有100元余额，是否使用余额支付？"));
		dialogButton(R.id.btn_cancle).performClick(); // 拒绝(在线支付)
		pay = next(buy);
		assertEquals("需要支付的金额：80元", text(pay, R.id.tv_buy_course_pay));
		assertEquals("3", pay.getIntent().getStringExtra("way"));
	}

	/** Online: the server refusing the payment order shows its message and keeps the pay screen. */
	@Test
	public void onlineRefused() throws Exception {
		TabMainActivity main = login(STUDENT_PHONE);
		Activity buy = buyCourse(openDetail(main), 0);
		type(buy, R.id.et_courseTime, "1");
		click(buy, R.id.btn_sure);
		waitUntil(finished(buy));
		Activity pay = next(buy);
		// The course is deleted after the pay screen opened, so the payment order names a course
		// that no longer exists.
		teacher("method", "delCourse", "tcid", "1");
		click(pay, R.id.tv_pay_common_ailpay);
		waitForToast("该课程不存在");
		// Clears the toasts so the second wait cannot be met by the first toast.
		ShadowToast.reset();
		click(pay, R.id.tv_pay_common_wechat);
		waitForToast("该课程不存在");
		// The latest dialog is the loading one, which must be closed by now.
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog went with the answer
		assertFalse(pay.isFinishing());
	}

	/** Certification: each approved item shows its own date (other approved while the degree is refused). */
	@Test
	public void certificationDates() {
		// Refuses the degree and approves other material for the teacher the detail page shows.
		server.rejectCertificate(TEACHER_PHONE, "edc");
		server.approveCertificate(TEACHER_PHONE, "other");
		TabMainActivity main = login(STUDENT_PHONE);
		Activity detail = openDetail(main);
		click(detail, R.id.tv_teacherCertificate);
		final Activity cert = next(detail);
		waitUntil(new Condition() {
			public boolean met() {
				return text(cert, R.id.tv_edc).equals("学历证未认证");
			}
		});
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(cert, R.id.tv_other_time));
		assertEquals("其他材料已认证", text(cert, R.id.tv_other_show));
		// With the degree refused the record line shows no date, unlike in certification().
		assertEquals("", text(cert, R.id.tv_record_time));
	}

	/** Taps the first teacher row on the home tab; answers the detail page once it shows. */
	static Activity openDetail(TabMainActivity main) {
		ListView list = (ListView) fragment(main, HomeFragment.class).getView().findViewById(R.id.lm_list);
		// Waits for the 4 seeded rows before tapping row 0.
		waitUntil(rows(list, 4));
		list.performItemClick(list.getChildAt(0), 0, 0);
		final Activity detail = next(main);
		waitUntil(new Condition() {
			public boolean met() {
				// A name on the page means the detail request has been answered.
				return text(detail, R.id.tv_teacher_name).length() > 0;
			}
		});
		return detail;
	}

	/** 购买 on the detail page's course row. */
	static Activity buyCourse(Activity detail, int row) {
		ListView courses = (ListView) detail.findViewById(R.id.lv_course);
		// Builds a fresh row from the adapter rather than using a laid-out child, so the row's
		// click handler must be set in getView.
		courses.getAdapter().getView(row, null, courses).findViewById(R.id.tv_bugCourse).performClick();
		return next(detail);
	}

	/** Lets a frame lay the screen out. */
	static void frame() {
		// 50 ms of main looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static Fragment fragment(TabMainActivity main, Class<?> cls) {
		// The first fragment of the class; an AssertionError naming the class if there is none.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return f;
			}
		}
		throw new AssertionError(cls.getSimpleName());
	}

	static View tab(TabMainActivity main, String name) {
		// The last child of the tab view holds the tab buttons; each is matched by its trimmed
		// joined texts, and the view is returned for the caller to click.
		ViewGroup tabs = (ViewGroup) main.tbv_main.getChildAt(main.tbv_main.getChildCount() - 1);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (textIn(tabs.getChildAt(i)).trim().equals(name)) {
				return tabs.getChildAt(i);
			}
		}
		throw new AssertionError(name);
	}

	/** The filter popup's list, once shown. */
	static ListView popupList() {
		waitUntil(new Condition() {
			public boolean met() {
				// The latest popup window the application created; null until one exists.
				PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				return pop != null && pop.isShowing();
			}
		});
		// Lets the popup's list lay out before it is used.
		frame();
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_list);
	}

	static String title(ListView list, int row) {
		Map item = (Map) list.getItemAtPosition(row);
		// Course rows keep their title under "tc_title"; the option and bought lists use "title".
		return (String) (item.containsKey("tc_title") ? item.get("tc_title") : item.get("title"));
	}

	static Condition titleAt(final ListView list, final int row, final String title) {
		return new Condition() {
			public boolean met() {
				// The count must exceed row + 1 so the row exists apart from the footer.
				return list.getAdapter() != null && list.getAdapter().getCount() > row + 1 && title.equals(title(list, row));
			}
		};
	}

	static Condition visible(final View view) {
		return new Condition() {
			public boolean met() {
				return view.getVisibility() == View.VISIBLE;
			}
		};
	}

	static Condition dialogShows(final String msg) {
		return new Condition() {
			public boolean met() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Loading dialogs have no message view, so its presence is checked first.
				return d != null && d.isShowing() && d.findViewById(R.id.tv_dialog_msg) != null
						&& msg.equals(((TextView) d.findViewById(R.id.tv_dialog_msg)).getText().toString());
			}
		};
	}

	static View dialogButton(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	static int resOf(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The list shows n rows (and its footer). */
	static Condition rows(final ListView list, final int n) {
		return new Condition() {
			public boolean met() {
				// Equality, not at least, so waiting for fewer rows than shown is met only once
				// the list reloads.
				return list.getAdapter() != null && list.getAdapter().getCount() == n + 1;
			}
		};
	}

	static Condition footer(final ListView list, final String tip) {
		return new Condition() {
			public boolean met() {
				// The last laid-out child is taken as the footer, so the list must be laid out.
				return textIn(list.getChildAt(list.getChildCount() - 1)).contains(tip);
			}
		};
	}

	static String headerText(View ptv) {
		// Child 0 of the pull layout is its header.
		return textIn(((ViewGroup) ptv).getChildAt(0)).trim();
	}

	/** The texts shown in a view and its children. */
	static String textIn(View view) {
		if (view instanceof TextView) {
			// Any TextView, buttons and edit fields included, ends the descent; its text is
			// returned with a space after it.
			return ((TextView) view).getText() + " ";
		}
		String all = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all += textIn(((ViewGroup) view).getChildAt(i));
			}
		}
		return all;
	}

	/** A finger drags over the view from y to toY, slowly (no fling), and lets go. */
	static void drag(View view, int y, int toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		// Moves of 50 pixels one second apart keep the speed far below a fling.
		int step = toY > y ? 50 : -50;
		// Stops once less than 50 pixels remain, so from 0 to 120 the finger is released at 100.
		while (Math.abs(toY - y) >= 50) {
			y += step;
			t += 1000;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, y, 0));
		frame();
	}

	/** The seeded teacher publishes n more courses of 三年级语文 (his side of the backend protocol). */
	private static void publish(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// Courses 1 to n of grade id 3 and subject id 1, priced 60 + i: the first at 60, the
			// 14th at 73.
			teacher("method", "releaseCourse", "title", "小学语文阅读" + (i + 1), "gradeid", "3", "subjectid", "1", "price", String.valueOf(60 + i));
		}
	}

	/** A request of the seeded teacher's own app (u_id 1) to the backend. */
	private static void teacher(String... kv) throws Exception {
		JSONObject p = new JSONObject();
		// Put first, so a later pair with this key replaces it; pairs are read two at a time, so
		// an odd count throws ArrayIndexOutOfBoundsException.
		p.put("workerid", "1");
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("http.proxyPort")
				+ "/index.php/Home/index/index").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		// The form field parms carries the URL-encoded JSON.
		out.write(("parms=" + URLEncoder.encode(p.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		out.close();
		// The backend's answer must contain status 1, or the test fails here.
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"status\":1"));
	}
}
