/*
 * Drives the app's account flows end to end under Robolectric: the first start with and without a
 * saved user, registering, logging in, resetting a password, being displaced by a login from a
 * second device, logging out, and leaving with the back key. Each test reaches a screen through
 * the base class helpers, types into fields, taps views, then waits on toasts, dialogs or
 * finishing activities. It then checks the static User and Student fields and the "config" shared
 * preferences the app writes. The static helpers below hold no state of their own, so every test
 * builds its screens afresh.
 */
package com.belvitec.teachinginhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.AppTestBase;
import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.bean.Student;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.ui.home.WebAct;
import com.belvitec.teachinginhome.ui.login.LoginFindPwdAct;
import com.belvitec.teachinginhome.ui.login.LoginRegistAct;
import com.belvitec.teachinginhome.ui.login.LoginStartAct;
import com.belvitec.teachinginhome.ui.login.SingleLoginStartAct;
import com.belvitec.teachinginhome.ui.start.StartActivity;
import com.belvitec.teachinginhome.ui.tab.TabMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;

/** Start, register, log in, find password, kicked off, log out, leave the app. */
public class AccountJobsTest extends AppTestBase {

	/**
	 * The seeded student's phone; the tests log in with "123456" and expect user id "2" for it.
	 */
	static final String STUDENT = "13900000002";
	/**
	 * Compared verbatim with the message of the displacement dialog in both kicked tests.
	 */
	static final String KICKED = "您的账号已在其他设备登录，请重新登录";

	/** This phone's own IMEI, as a real device reports it (the app sends it with each request). */
	@Before
	public void deviceId() {
		// Runs before each test, so every activity started in it reads the same fixed id from the
		// shadow TelephonyManager.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
	}

	/** Starts the app with no saved user and returns the login screen it opens on top. */
	static LoginStartAct loginScreen() {
		// The cast holds only when no user is saved; with a saved user the app opens nothing on
		// top, as the first test asserts.
		return (LoginStartAct) next(startApp());
	}

	static SharedPreferences prefs() {
		// The file the tests read userId, phone and login from, and which must be empty after
		// logging out.
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/** Taps the bottom tab with the given text. */
	static void tab(TabMainActivity main, String name) {
		// Child 1 of the tab view is taken as the row of labels, and each child is cast to
		// TextView, so a non-text child throws ClassCastException.
		ViewGroup tabs = (ViewGroup) main.tbv_main.getChildAt(1);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// Every tab whose text matches is clicked; with no match nothing is clicked and the
			// call only idles.
			if (((TextView) tabs.getChildAt(i)).getText().toString().equals(name)) {
				tabs.getChildAt(i).performClick();
			}
		}
		// Lets the new tab's fragment and any request it starts run before the caller checks the
		// screen.
		idle();
	}

	static Dialog dialog() {
		// The latest dialog made by any activity, so callers must be sure the dialog they expect
		// was the last one created.
		return ShadowDialog.getLatestDialog();
	}

	static String dialogText(int id) {
		// Throws NullPointerException if the latest dialog has no view with this id.
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	static void tapDialog(int id) {
		dialog().findViewById(id).performClick();
		idle();
	}

	/** A second phone logs in to the same account: the same app with another imei. */
	static void loginOnOtherDevice(String phone) {
		String mine = MyDevice.IMEI;
		// The server sees the same phone from a different id; the first session is then answered
		// with the displacement message, as the kicked tests show.
		MyDevice.IMEI = "860000000000002";
		login(open(new Intent(RuntimeEnvironment.getApplication(), LoginStartAct.class)), phone, "123456");
		// Restores this phone's id so later requests in the test come from the first device again.
		MyDevice.IMEI = mine;
	}

	@Test
	public void startShowsTabsThenLoginOrSavedUserWithBadge() {
		TabMainActivity main = startApp();
		for (String name : new String[] { "首页", "名师", "消息", "我" }) {
			assertTrue(name, hasText(main.tbv_main, name));
		}
		LoginStartAct login = (LoginStartAct) next(main);
		login(login, STUDENT, "123456");

		// Clears the static count left by the first run, so the "2" asserted below must have been
		// set by the restarted app.
		User.msgNum = "0";
		TabMainActivity again = startApp();
		// Null because the saved login means no login screen is pushed on top.
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals(View.VISIBLE, again.findViewById(R.id.tv_main_num).getVisibility());
		assertEquals("2", text(again, R.id.tv_main_num));
		assertEquals("李华", text(again, R.id.tv_me_name));
	}

	@Test
	public void phoneStateDeniedStillOpensTheTabsAndLogin() {
		// Denied up front so StartActivity has to ask for the permission.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The request code StartActivity used; the denial is then delivered by hand with that
		// code.
		int code = shadowOf(start).getLastRequestedPermission().requestCode;
		start.onRequestPermissionsResult(code, new String[] { Manifest.permission.READ_PHONE_STATE }, new int[] { PackageManager.PERMISSION_DENIED });
		waitUntil(new Condition() {
			public boolean met() {
				// Each poll moves the main looper clock on by 500 ms so delayed splash steps run;
				// polling ends once StartActivity finishes.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				return start.isFinishing();
			}
		});
		// StartActivity opens the tab screen, which in turn opens the login screen on top.
		login(next(next(start)), STUDENT, "123456");
		assertEquals("2", User.id);
	}

	@Test
	public void registerWithCodeThenLogin() {
		LoginStartAct login = loginScreen();
		click(login, R.id.btn_register);
		LoginRegistAct reg = (LoginRegistAct) next(login);

		click(reg, R.id.tv_register_agreement);
		WebAct web = (WebAct) next(reg);
		assertEquals("用户协议", text(web, R.id.tv_name));
		assertEquals("http://tutors.example/index.php/Home/web/agree", shadowOf((WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl());

		click(reg, R.id.btn_register_code);
		// No phone yet, so the check fails locally before any code is sent.
		assertEquals("请填写手机号码", lastToast());
		type(reg, R.id.et_register_phone, "13700000007");
		click(reg, R.id.btn_register_code);
		waitForToast("验证码已发送");
		// The code the server issued for this number, read back from the server.
		type(reg, R.id.et_register_code, server.lastCode("13700000007"));
		type(reg, R.id.et_register_password, "pass77");
		type(reg, R.id.et_register_again, "pass78");
		click(reg, R.id.btn_register_sub);
		// The mismatch is caught before submitting; the screen stays open for the second try.
		assertEquals("两次输入的密码不一样", lastToast());
		type(reg, R.id.et_register_password, "pass77");
		type(reg, R.id.et_register_again, "pass77");
		click(reg, R.id.btn_register_sub);
		waitForToast("注册成功");
		// A successful register finishes its screen, so the earlier login screen is reused below.
		assertTrue(reg.isFinishing());

		login(login, "13700000007", "pass77");
		assertEquals("13700000007", Student.phone);
	}

	@Test
	public void loginFillsUserAndSavesPreferences() {
		LoginStartAct login = loginScreen();
		click(login, R.id.btn_login_sub);
		assertEquals("手机号码不能为空", lastToast());
		type(login, R.id.et_login_phone, STUDENT);
		type(login, R.id.et_login_password, "654321");
		click(login, R.id.btn_login_sub);
		// This refusal comes from the server, unlike the empty-phone toast; the login screen stays
		// open.
		waitForToast("手机号或密码错误");
		assertFalse(login.isFinishing());

		TabMainActivity main = login(login, STUDENT, "123456");
		assertEquals("2", User.id);
		assertEquals("李华", Student.name);
		assertEquals("2", prefs().getString("userId", null));
		assertEquals(STUDENT, prefs().getString("phone", null));
		// No saved value may equal the password.
		assertFalse(prefs().getAll().containsValue("123456")); // the password is not kept
		assertTrue(prefs().getBoolean("login", false));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void findPasswordThenOnlyTheNewOneLogsIn() {
		LoginStartAct login = loginScreen();
		click(login, R.id.btn_login_forget);
		LoginFindPwdAct find = (LoginFindPwdAct) next(login);
		type(find, R.id.et_forget_password_phone, STUDENT);
		click(find, R.id.btn_forget_password_code);
		waitForToast("验证码已发送");
		type(find, R.id.et_forget_password_code, server.lastCode(STUDENT));
		type(find, R.id.et_forget_password_password, "newpw8");
		type(find, R.id.et_forget_password_again, "newpw8");
		click(find, R.id.btn_forget_password_sub);
		// The reset screen finishes itself; afterwards the server rejects the old password and
		// accepts only the new one.
		waitForToast("密码已重置");
		assertTrue(find.isFinishing());

		type(login, R.id.et_login_phone, STUDENT);
		type(login, R.id.et_login_password, "123456");
		click(login, R.id.btn_login_sub);
		waitForToast("手机号或密码错误");
		login(login, STUDENT, "newpw8");
		assertEquals("2", User.id);
	}

	@Test
	public void kickedOffByAnotherDeviceThenLoginAgain() {
		TabMainActivity main = login(loginScreen(), STUDENT, "123456");
		// Lets requests made after the first login settle before the second device logs in.
		idle();
		loginOnOtherDevice(STUDENT);

		// Showing this tab makes the first session talk to the server again, which answers with
		// the displacement dialog.
		tab(main, "我");
		waitUntil(new Condition() {
			public boolean met() {
				return main.getDialog().isShowing();
			}
		});
		assertEquals(KICKED, dialogText(R.id.tv_dialog_msg));
		// The back key must not dismiss it: the dialog is still showing after it.
		dialog().onBackPressed();
		assertTrue(dialog().isShowing());
		// The dialog's single button finishes the tab screen and opens the single-login screen.
		tapDialog(R.id.btn_mid);
		assertTrue(main.isFinishing());
		SingleLoginStartAct single = (SingleLoginStartAct) next(main);
		login(single, STUDENT, "123456");
		assertEquals("2", prefs().getString("userId", null));
		assertFalse(prefs().getAll().containsValue("123456"));
	}

	@Test
	public void logOutClearsThenRefusesASecondTime() {
		TabMainActivity main = login(loginScreen(), STUDENT, "123456");
		tab(main, "我");
		click(main, R.id.btn_me_exit);
		assertEquals("是否退出登录？", dialogText(R.id.tv_dialog_msg));
		// Confirming clears User.id and every preference, then opens the login screen.
		tapDialog(R.id.btn_sure);
		assertNull(User.id);
		assertTrue(prefs().getAll().isEmpty());
		assertTrue(next(main) instanceof LoginStartAct);

		// With nobody logged in, the same button shows a different message instead of the
		// confirmation.
		click(main, R.id.btn_me_exit);
		assertEquals("都没登，少年不要退", dialogText(R.id.tv_dialog_msg));
	}

	@Test
	public void backKeyAsksThenSureFinishesAndExits() {
		TabMainActivity main = startApp();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定要退出吗？", dialogText(R.id.tv_dialog_msg));
		// Cancel only dismisses the dialog; the tab screen keeps running.
		tapDialog(R.id.btn_cancle);
		assertFalse(dialog().isShowing());
		assertFalse(main.isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// An array so the anonymous security manager can write the exit status into it.
		final int[] exit = { -1 };
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Empty so that installing and restoring the manager, and every other permission
			// check, still pass.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exit[0] = status;
				// Throwing stops System.exit from ending the test JVM; the status is recorded
				// first.
				throw new SecurityException("exit");
			}
		});
		try {
			dialog().findViewById(R.id.btn_sure).performClick();
		} catch (SecurityException e) {
			// System.exit was called
		} finally {
			// Put back in finally so the manager never outlives this test, whatever happened.
			System.setSecurityManager(before);
		}
		// Still -1 would mean System.exit was never called.
		assertEquals(0, exit[0]);
		assertTrue(main.isFinishing());
	}

	/* ==================== rules the jobs rest on ==================== */

	@Test
	public void registerChecksRunInOrderAndAWrongCodeKeepsTheScreen() {
		LoginStartAct login = loginScreen();
		click(login, R.id.btn_register);
		LoginRegistAct reg = (LoginRegistAct) next(login);
		// Each row holds phone, code, password, repeat and the expected toast; every row fills one
		// more field, so each fails on the next check, proving their order (row 2 has only 7
		// digits and fails the format check).
		String[][] steps = { { "", "", "", "", "请填写手机号码" }, { "1390000", "", "", "", "手机号码格式不正确" },
				{ "13700000008", "", "", "", "请填写收到的验证码" }, { "13700000008", "123456", "", "", "请填写密码" },
				{ "13700000008", "123456", "pw1", "", "请再次填写密码" }, { "13700000008", "123456", "pw1", "pw2", "两次输入的密码不一样" } };
		for (String[] step : steps) {
			type(reg, R.id.et_register_phone, step[0]);
			type(reg, R.id.et_register_code, step[1]);
			type(reg, R.id.et_register_password, step[2]);
			type(reg, R.id.et_register_again, step[3]);
			click(reg, R.id.btn_register_sub);
			assertEquals(step[4], lastToast());
		}
		// After the mismatch both password fields are emptied.
		assertEquals("", text(reg, R.id.et_register_password));
		assertEquals("", text(reg, R.id.et_register_again));

		type(reg, R.id.et_register_password, "pw1");
		type(reg, R.id.et_register_again, "pw1");
		// The first tap turns agreement off, so the submit is refused; the second tap turns it on
		// again.
		click(reg, R.id.tv_register_agree);
		click(reg, R.id.btn_register_sub);
		assertEquals("请同意协议", lastToast());
		click(reg, R.id.tv_register_agree);
		click(reg, R.id.btn_register_sub);
		// The code "123456" was never issued, so the server refuses it and the screen stays open.
		waitForToast("验证码错误或已过期");
		assertFalse(reg.isFinishing());
	}

	@Test
	public void loginAndFindPasswordCheckBeforeAnyRequest() {
		LoginStartAct login = loginScreen();
		// Eleven digits, yet refused by the format check because of its leading digits.
		type(login, R.id.et_login_phone, "12345678901");
		click(login, R.id.btn_login_sub);
		assertEquals("手机格式不正确", lastToast());
		type(login, R.id.et_login_phone, STUDENT);
		click(login, R.id.btn_login_sub);
		assertEquals("密码不能为空", lastToast());

		click(login, R.id.btn_login_forget);
		LoginFindPwdAct find = (LoginFindPwdAct) next(login);
		click(find, R.id.btn_forget_password_code);
		assertEquals("请输入手机号码", lastToast());
		type(find, R.id.et_forget_password_phone, "2390000000");
		click(find, R.id.btn_forget_password_code);
		assertEquals("手机格式不正确", lastToast());
		type(find, R.id.et_forget_password_phone, STUDENT);
		click(find, R.id.btn_forget_password_sub);
		assertEquals("请填写收到的验证码", lastToast());
		type(find, R.id.et_forget_password_code, "000000");
		type(find, R.id.et_forget_password_password, "abc");
		type(find, R.id.et_forget_password_again, "abd");
		click(find, R.id.btn_forget_password_sub);
		assertEquals("两次输入的密码不一样", lastToast());
		assertEquals("", text(find, R.id.et_forget_password_password));
		// Flushes any pending request so that one sent by mistake would be seen by the check
		// below.
		idle();
		// Every attempt above stopped at a local check, so the server never issued a code for this
		// phone.
		assertNull(server.lastCode(STUDENT));
		assertFalse(find.isFinishing());
	}

	@Test
	public void kickedWhileAwayStopsTheSplashUntilLoginAgain() {
		login(loginScreen(), STUDENT, "123456");
		idle();
		loginOnOtherDevice(STUDENT);

		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitUntil(new Condition() {
			public boolean met() {
				return start.getDialog().isShowing();
			}
		});
		// Three more seconds pass while the dialog shows; the splash must neither finish nor open
		// anything.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(KICKED, dialogText(R.id.tv_dialog_msg));
		assertFalse(start.isFinishing());
		assertNull(shadowOf(start).peekNextStartedActivity());
		dialog().onBackPressed();
		assertTrue(dialog().isShowing());

		tapDialog(R.id.btn_mid);
		assertTrue(start.isFinishing());
		login(next(start), STUDENT, "123456");
		assertEquals("2", User.id);
	}

	@Test
	public void afterLogoutTheRestartedAppAsksLoginAndEntriesNeedIt() {
		TabMainActivity main = login(loginScreen(), STUDENT, "123456");
		tab(main, "我");
		click(main, R.id.btn_me_exit);
		tapDialog(R.id.btn_sure);

		TabMainActivity again = startApp();
		assertTrue(next(again) instanceof LoginStartAct);
		tab(again, "我");
		// The placeholder shown instead of a name when nobody is logged in.
		assertEquals("点击登陆", text(again, R.id.tv_me_name));
		click(again, R.id.btn_me_bought);
		// The bought entry sends a logged-out user to the login screen.
		assertTrue(next(again) instanceof LoginStartAct);
	}

	static boolean hasText(View view, String text) {
		// Depth-first search for a view whose whole text equals the given text; a view that is
		// neither text nor group yields false.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
