package com.belvitec.teachinginhome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvitec.teachinginhome.bean.Student;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.ui.start.StartActivity;
import com.belvitec.teachinginhome.ui.tab.TabMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;

/**
 * Runs the app in its host: the replacement server in-process, the JVM proxy setting pointing the
 * app's hosts at it, and the app started the way Android starts it (MyApp, then StartActivity).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The seeded approved teacher's account (password 123456). */
	protected static final String TEACHER_PHONE = "13900000001";

	protected BackendServer server;

	@Before
	public void startServer() throws Exception {
		server = new BackendServer();
		int port = server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		User.id = "";
		User.msgNum = "0";
		User.money = "";
		Student.id = "";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app from its launcher activity and returns the main screen once it shows. */
	public static TabMainActivity startApp() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitUntil(new Condition() {
			public boolean met() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				return start.isFinishing();
			}
		});
		return (TabMainActivity) next(start);
	}

	/** Builds and shows the activity that {@code from} started last, as Android would. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity started from " + from.getClass().getSimpleName());
		}
		return open(intent);
	}

	public static Activity open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public interface Condition {
		boolean met();
	}

	/** Idles the main looper, letting the replacement server answer, until the condition holds. */
	public static void waitUntil(Condition condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.met()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets requests in flight come back, then idles. */
	public static void idle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app with no saved user and logs in (password 123456) on the login screen it opens on top. */
	public static TabMainActivity login(String phone) {
		return login(next(startApp()), phone, "123456");
	}

	/** Types phone and password on a login screen and taps 登录; returns the main screen it opens. */
	public static TabMainActivity login(Activity login, String phone, String password) {
		type(login, R.id.et_login_phone, phone);
		type(login, R.id.et_login_password, password);
		click(login, R.id.btn_login_sub);
		waitUntil(finished(login));
		return (TabMainActivity) next(login);
	}

	public static Condition finished(final Activity activity) {
		return new Condition() {
			public boolean met() {
				return activity.isFinishing();
			}
		};
	}

	/** Swipes the shown row left past the touch slop, then taps 删除 in the menu that opened. */
	public static void swipeDelete(ListView list, int position) {
		ViewGroup row = (ViewGroup) list.getChildAt(position);
		float y = row.getTop() + row.getHeight() / 2f;
		float x = list.getWidth() - 10;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x - 60, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, x - 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x - 200, y, 0));
		TextView delete = (TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
		assertEquals("删除", delete.getText().toString());
		delete.performClick();
		idle();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of the last MyToast shown. */
	public static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		return ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
	}

	/** Waits for a toast with the given text. */
	public static void waitForToast(final String expected) {
		waitUntil(new Condition() {
			public boolean met() {
				return expected.equals(lastToast());
			}
		});
	}
}
