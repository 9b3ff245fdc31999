/*
 * Runs the student's wallet and Me-page tasks against the local backend server: balance and
 * ledger, top-up, withdrawal, bank card, favourites, update check, about page and share. Private
 * helpers type card numbers key by key, read a row's text by walking its visible TextViews, and
 * scroll with synthetic touch events to load more rows or reveal off-screen ones. Money is checked
 * both on screen and through the User.money static. setWifi provides the network state the update
 * check looks at.
 */
package com.belvitec.teachinginhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvitec.teachinginhome.AppTestBase;
import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.ui.me.PupWithdrawalAct;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Wallet, top-up, withdrawal, bank card, favourites, update, about, share. */
public class WalletAndMeJobsTest extends AppTestBase {

	/**
	 * The same student account that TeacherJobsTest uses.
	 */
	private static final String STUDENT_PHONE = "13900000002";

	/** Types the card number key by key (the screen spaces it), the holder, and submits. */
	private static void typeCard(Activity add, String digits) {
		TextView number = (TextView) add.findViewById(R.id.et_bank_me_num);
		for (char c : digits.toCharArray()) {
			// Appends one digit at a time so the number field reacts to each keystroke, as it does
			// when it spaces the number.
			number.append(String.valueOf(c));
		}
		type(add, R.id.et_bank_me_people, "李华");
		// Lets the field's pending work settle before submitting.
		idle();
		click(add, R.id.btn_add_bank_sub);
	}

	/** On BankAct: + → AddBankAct, a card of the known BIN 622202 → bound, result handed back. */
	private static void addCard(Activity bank, String digits) {
		click(bank, R.id.tv_include_bank_add);
		Activity add = next(bank);
		typeCard(add, digits);
		waitUntil(finished(add));
		// The request intent comes from the bank screen's record of the activity it started for a
		// result. No result data is passed, only the code.
		shadowOf(bank).receiveResult(shadowOf(bank).getNextStartedActivityForResult().intent, shadowOf(add).getResultCode(), null);
	}

	/** Waits until the list shows rows from the server. */
	private static ListView rows(Activity activity, int id) {
		final ListView list = (ListView) activity.findViewById(id);
		waitUntil(new Condition() {
			public boolean met() {
				// Checks children, not the adapter count: rows must be laid out and on screen
				// before getChildAt can read them.
				return list.getAdapter() != null && list.getChildCount() > 0;
			}
		});
		return list;
	}

	/** The list's row texts (content views only), top to bottom. */
	private static String rowText(ListView list, int i) {
		StringBuilder b = new StringBuilder();
		collect(list.getChildAt(i), b);
		// trim drops the space appended after the last text.
		return b.toString().trim();
	}

	private static void collect(View view, StringBuilder b) {
		// Hidden TextViews are skipped, but a ViewGroup is walked whatever its own visibility.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			b.append(((TextView) view).getText()).append(' ');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), b);
			}
		}
	}

	private static void scrollUp(View view) {
		long t = SystemClock.uptimeMillis();
		// The gesture starts 10 px above the bottom edge, in the middle of the width.
		float x = view.getWidth() / 2f, y = view.getHeight() - 10;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of 60 px, 20 ms apart, drag the finger 600 px up before release at 250 ms.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, y - 600, 0));
		idle();
	}

	/** Scrolls the list to the row and taps it. */
	private static void tapRow(ListView list, int position) {
		// Scrolls once only when the row is not among the children, so a row more than one screen
		// further down is out of reach.
		if (position >= list.getChildCount()) {
			scrollUp(list);
		}
		// Child indexes count from the first visible row, not from the top of the data.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	private static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void setWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active, connected Wi-Fi network, which the update check asks for before it contacts
		// the server.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void walletShowsBalanceAndLedgerWithLoadMore() {
		server.addBalance(STUDENT_PHONE, "100");
		// Two top-ups make 100 + 20.5 = 120.5, the balance shown. The newest, +20.5, is row 0.
		server.addBalance(STUDENT_PHONE, "20.5");
		Activity main = login(STUDENT_PHONE);
		click(main, R.id.btn_me_balance);
		Activity wallet = next(main);
		assertEquals("余额：120.5元", text(wallet, R.id.tv_me_wallet_money));
		final ListView list = rows(wallet, R.id.lm_list);
		assertTrue(rowText(list, 0).startsWith("消费方式：充值"));
		assertTrue(rowText(list, 0).endsWith("余额：￥+20.5"));
		// The wrapped adapter counts the load-more footer too.
		assertEquals(6, list.getAdapter().getCount()); // five rows and the footer
		// The pull layout, not the list, takes the drag that asks for the next page.
		scrollUp(wallet.findViewById(R.id.ptv_layout));
		waitUntil(new Condition() {
			public boolean met() {
				return list.getAdapter().getCount() == 7;
			}
		});
		// Item 5 is the first row of the new page, just above the footer.
		assertEquals("+160", ((java.util.Map<?, ?>) list.getAdapter().getItem(5)).get("c_money"));
	}

	@Test
	public void topUpEndsUnpaid() {
		Activity main = login(STUDENT_PHONE);
		click(main, R.id.btn_me_balance);
		Activity wallet = next(main);
		click(wallet, R.id.btn_me_wallet_top_up);
		Activity topUp = next(wallet);
		click(topUp, R.id.btn_pup_me_wallet_topp_up_sub);
		assertEquals("请填写充值金额", lastToast());
		type(topUp, R.id.et_pup_me_wallet_topp_up, "0");
		click(topUp, R.id.btn_pup_me_wallet_topp_up_sub);
		assertEquals("金额不能为零", lastToast());
		type(topUp, R.id.et_pup_me_wallet_topp_up, ".");
		click(topUp, R.id.btn_pup_me_wallet_topp_up_sub);
		assertEquals("请填写充值金额", lastToast());
		type(topUp, R.id.et_pup_me_wallet_topp_up, "50");
		click(topUp, R.id.btn_pup_me_wallet_topp_up_sub);
		Activity pay = next(topUp);
		assertEquals("充值", text(pay, R.id.tv_name));
		// A payment that fails or cannot start leaves the balance at 0, as the last check shows.
		click(pay, R.id.tv_pay_common_ailpay);
		waitForToast("支付失败");
		click(pay, R.id.tv_pay_common_wechat);
		waitUntil(new Condition() {
			public boolean met() {
				return ShadowDialog.getLatestDialog().findViewById(R.id.tipTextView) != null
						&& dialogText(R.id.tipTextView).startsWith("未安装微信");
			}
		});
		assertEquals("0", User.money);
	}

	@Test
	public void withdrawReducesBalance() {
		server.addBalance(STUDENT_PHONE, "100");
		Activity main = login(STUDENT_PHONE);
		click(main, R.id.btn_me_balance);
		Activity wallet = next(main);
		// With no card bound, withdrawal closes the wallet and opens the bank card screen.
		click(wallet, R.id.btn_me_wallet_withdrawal); // no card yet: the bank card screen instead
		assertTrue(wallet.isFinishing());
		addCard(next(wallet), "6222021234567890123");
		click(main, R.id.btn_me_balance);
		wallet = next(main);
		click(wallet, R.id.btn_me_wallet_withdrawal);
		Activity withdraw = next(wallet);
		// 200 is more than the 100 balance and is refused on the device.
		type(withdraw, R.id.et_pup_me_wallet_withdrawal, "200");
		click(withdraw, R.id.btn_pup_me_wallet_withdrawal_sub);
		assertEquals("余额没那么多也", lastToast());
		type(withdraw, R.id.et_pup_me_wallet_withdrawal, "0");
		click(withdraw, R.id.btn_pup_me_wallet_withdrawal_sub);
		assertEquals("提现能提零吗？", lastToast());
		type(withdraw, R.id.et_pup_me_wallet_withdrawal, ".");
		click(withdraw, R.id.btn_pup_me_wallet_withdrawal_sub);
		assertEquals("请输入要提现的金额", lastToast());
		// 100 − 30.5 leaves the 69.5 shown afterwards.
		type(withdraw, R.id.et_pup_me_wallet_withdrawal, "30.5");
		click(withdraw, R.id.btn_pup_me_wallet_withdrawal_sub);
		waitUntil(finished(withdraw));
		assertEquals("提现申请已提交", lastToast());
		click(main, R.id.btn_me_balance);
		wallet = next(main);
		assertEquals("余额：69.5元", text(wallet, R.id.tv_me_wallet_money));
		assertTrue(rowText(rows(wallet, R.id.lm_list), 0).startsWith("消费方式：提现"));
	}

	@Test
	public void bankCardBoundMaskedAndUnbound() {
		Activity main = login(STUDENT_PHONE);
		click(main, R.id.btn_me_card);
		Activity bank = next(main);
		click(bank, R.id.tv_include_bank_add);
		Activity add = next(bank);
		assertEquals("添加银行卡", text(add, R.id.tv_name));
		type(add, R.id.et_bank_me_type, "工商银行");
		// Eleven digits are too few to pass the card number check.
		typeCard(add, "62220212345");
		assertEquals("请输入正确的银行卡号", lastToast());
		// Typing a whole number and then cutting it back must be refused as well.
		String shown = text(add, R.id.et_bank_me_num); // a whole number typed, then cut below sixteen digits
		type(add, R.id.et_bank_me_num, shown + "67890123");
		type(add, R.id.et_bank_me_num, shown);
		ShadowToast.reset();
		click(add, R.id.btn_add_bank_sub);
		assertEquals("请输入正确的银行卡号", lastToast());
		// The eight digits appended make the full 19-digit number. Its prefix makes the screen
		// fill in the bank name, replacing what was typed.
		typeCard(add, "67890123");
		waitUntil(finished(add));
		assertEquals("中国工商银行", text(add, R.id.et_bank_me_type));
		shadowOf(bank).receiveResult(shadowOf(bank).getNextStartedActivityForResult().intent, shadowOf(add).getResultCode(), null);
		// Only the last four digits are shown.
		assertEquals("**** **** **** 0123", text(bank, R.id.tv_bank_me_num));
		assertEquals("中国工商银行", text(bank, R.id.tv_bank_me_type));
		assertEquals("李华", text(bank, R.id.tv_bank_me_people));
		assertEquals("修改", text(bank, R.id.tv_include_bank_add));
		click(bank, R.id.btn_bank);
		waitForToast("解绑成功");
		assertEquals("", text(bank, R.id.tv_bank_me_num));
		assertEquals("+", text(bank, R.id.tv_include_bank_add));
	}

	@Test
	public void favouritesListedDeletedAndOpened() {
		server.addTeacher("13900000003", "赵老师", "90");
		Activity main = login(STUDENT_PHONE);
		ListView home = rows(main, R.id.lm_list);
		// Position 4 lies below the first screen, so tapRow scrolls to it.
		for (int position : new int[] { 0, 4 }) { // a course of 王老师, then the one of 赵老师
			tapRow(home, position);
			final Activity detail = next(main);
			waitUntil(new Condition() {
				public boolean met() {
					return text(detail, R.id.tv_teacher_name).length() > 0;
				}
			});
			// Cleared so the wait sees this favourite's toast, not the previous one.
			ShadowToast.reset();
			click(detail, R.id.fl_collenction);
			waitForToast("收藏成功");
			assertTrue(((CheckBox) detail.findViewById(R.id.cb_collenction)).isChecked());
			detail.finish();
		}
		click(main, R.id.btn_me_collect);
		Activity favourites = next(main);
		ListView list = rows(favourites, R.id.sml_message_show);
		// The newest favourite comes first.
		assertTrue(rowText(list, 0).startsWith("赵老师"));
		assertTrue(rowText(list, 1).startsWith("王老师"));
		swipeDelete(list, 0);
		assertEquals("已取消收藏", lastToast());
		assertEquals(1, list.getAdapter().getCount());
		tapRow(list, 0);
		// After the delete, the remaining favourite is 王老师, and opening it passes teacherId "501".
		assertEquals("501", shadowOf(favourites).getNextStartedActivity().getStringExtra("teacherId"));
		swipeDelete(list, 0);
		click(main, R.id.btn_me_collect);
		final Activity empty = next(main);
		waitUntil(new Condition() {
			public boolean met() {
				return text(empty, R.id.tv_message_show).equals("暂无任何收藏");
			}
		});
		favourites = empty;
		assertEquals(View.VISIBLE, favourites.findViewById(R.id.tv_message_show).getVisibility());
	}

	@Test
	public void checkForUpdates() {
		Activity main = login(STUDENT_PHONE);
		ShadowToast.reset();
		// With no Wi-Fi set yet, the check refuses to update.
		click(main, R.id.btn_me_update); // mobile network
		waitForToast("没有wifi连接， 只在wifi下更新");
		setWifi();
		click(main, R.id.btn_me_update);
		waitForToast("已是最新版本");
		// A newer version on the server makes the check show a dialog with its notes.
		server.setNewestVersion(2);
		click(main, R.id.btn_me_update);
		waitUntil(new Condition() {
			public boolean met() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && dialog.findViewById(android.R.id.message) != null;
			}
		});
		assertEquals("修复已知问题，优化使用体验。", dialogText(android.R.id.message));
	}

	@Test
	public void aboutOpensTheAboutPage() {
		Activity main = login(STUDENT_PHONE);
		click(main, R.id.btn_me_about);
		Activity web = next(main);
		assertEquals("关于我们", text(web, R.id.tv_name));
		assertEquals("http://tutors.example/index.php/Home/Web/about", shadowOf((WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl());
	}

	@Test
	public void shareEndsInTheAppsMessage() {
		Activity main = login(STUDENT_PHONE);
		// Both share targets end in the same authorization failure toast.
		for (int item : new int[] { R.id.ll_wechat, R.id.ll_wechatpan }) {
			ShadowToast.reset();
			click(main, R.id.btn_me_share);
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			popup.getContentView().findViewById(item).performClick();
			waitForToast("授权失败");
		}
	}

	/** Rules: the whole balance may be withdrawn, a cent more may not; ledger amounts red when negative. */
	@Test
	public void withdrawalBoundaryAndLedgerColours() {
		server.addBalance(STUDENT_PHONE, "100");
		Activity main = login(STUDENT_PHONE);
		click(main, R.id.btn_me_card);
		addCard(next(main), "6222021234567890123");
		click(main, R.id.btn_me_balance);
		Activity wallet = next(main);
		click(wallet, R.id.btn_me_wallet_withdrawal);
		Activity withdraw = next(wallet);
		assertEquals(PupWithdrawalAct.class, withdraw.getClass());
		// One cent above the 100 balance is refused, while exactly 100 is accepted and leaves 0.
		type(withdraw, R.id.et_pup_me_wallet_withdrawal, "100.01");
		click(withdraw, R.id.btn_pup_me_wallet_withdrawal_sub);
		assertEquals("余额没那么多也", lastToast());
		type(withdraw, R.id.et_pup_me_wallet_withdrawal, "100");
		click(withdraw, R.id.btn_pup_me_wallet_withdrawal_sub);
		waitUntil(finished(withdraw));
		assertEquals(0f, Float.valueOf(User.money), 0f);
		click(main, R.id.btn_me_balance);
		ListView list = rows(next(main), R.id.lm_list);
		// Row 0 is the −100 withdrawal, drawn in the red colour, and row 1 the +100 top-up in
		// green.
		assertEquals(0xFFE24348, moneyColour(list, 0)); // -100 提现
		assertEquals(0xFF50D1BD, moneyColour(list, 1)); // +100 充值
	}

	private static int moneyColour(ListView list, int i) {
		Spanned money = (Spanned) ((TextView) list.getChildAt(i).findViewById(R.id.tv_item_wallet_listview_money)).getText();
		// Reads the first colour span. A row without one throws ArrayIndexOutOfBoundsException.
		return money.getSpans(0, money.length(), ForegroundColorSpan.class)[0].getForegroundColor();
	}
}
