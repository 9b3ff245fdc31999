/*
 * Robolectric tests of the paging list, pull-to-refresh layout, swipe menu, shared dialog and the
 * string and scaling utilities. Several tests run on the app started through AppTestBase. Touches
 * go through drag, and each test idles the main looper so posted work and server answers arrive
 * before it checks texts, offsets or counters. The helpers reach into fixed child positions of the
 * footer, pull header, swipe rows and dialog, so a layout change in those widgets changes these
 * tests.
 */
package cn.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;
import cn.melsavel.dialog.BaseDialog;
import cn.melsavel.dialog.ClickListener;
import cn.melsavel.ui.pullview.LoadMoreListView;
import cn.melsavel.ui.pullview.OnFooterLoadListener;
import cn.melsavel.ui.sliding.SwipeMenuListView;
import cn.melsavel.ui.sliding.TabBottomView;
import cn.melsavel.util.SPUtil;
import cn.melsavel.util.ViewUtil;

import com.belvitec.teachinginhome.AppTestBase;
import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.dialog.MyDialog;
import com.belvitec.teachinginhome.ui.home.HomeFragment;
import com.belvitec.teachinginhome.ui.msg.MessageFragment;
import com.belvitec.teachinginhome.ui.msg.MsgTextAct;
import com.belvitec.teachinginhome.ui.tab.TabMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The widgets, dialog and utilities the list and form jobs rest on.
 */
public class WidgetRulesTest extends AppTestBase {

	@Test
	public void footerLoadsMoreOnlyWhenNotLoadingAndNotAtTheEnd() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoadMoreListView list = new LoadMoreListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		// A one-slot array lets the anonymous listener count calls, since a captured local must be
		// effectively final.
		final int[] loads = new int[1];
		list.setOnLoadListener(new OnFooterLoadListener() {
			@Override
			public void onLoadMore() {
				loads[0]++;
			}
		});
		// The footer is the last position of list.getAdapter(), not of the ArrayAdapter passed in,
		// and its second child holds the status text.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		TextView tips = (TextView) ((ViewGroup) footer).getChildAt(1);
		assertEquals("上拉加载更多", tips.getText().toString());

		footer.performClick();
		assertEquals(1, loads[0]);
		assertEquals("正在加载…", tips.getText().toString());
		footer.performClick(); // still loading
		assertEquals(1, loads[0]);

		list.finishLoading();
		assertEquals("上拉加载更多", tips.getText().toString());
		footer.performClick();
		assertEquals(2, loads[0]);

		list.setHasMoreData(false); // the last page came back empty
		assertEquals("没有更多数据了", tips.getText().toString());
		footer.performClick();
		assertEquals(2, loads[0]);
		list.setHasMoreData(true); // a refresh starts paging again
		footer.performClick();
		assertEquals(3, loads[0]);
	}

	@Test
	public void aTouchAtTheBottomWhileLoadingDoesNotLoadAgain() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoadMoreListView list = new LoadMoreListView(activity);
		String[] rows = new String[40];
		java.util.Arrays.fill(rows, "a");
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		final int[] loads = new int[1];
		list.setOnLoadListener(new OnFooterLoadListener() {
			@Override
			public void onLoadMore() {
				loads[0]++;
			}
		});
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		// Selecting the last row and letting 100 ms of looper time pass brings the footer into
		// view, which is expected to start one load on its own.
		list.setSelection(rows.length - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, loads[0]); // the footer came into view
		// Start and end are the same point, so this is a touch with no movement, made while the
		// first load has not been finished.
		drag(list, 100, 100, 100, 100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, loads[0]); // still loading: the touch starts no second load
	}

	@Test
	public void shortPullDoesNotRefreshTheHomeListButALongOneDoes() {
		TabMainActivity main = startApp();
		View home = fragment(main, HomeFragment.class).getView();
		final ViewGroup layout = (ViewGroup) home.findViewById(R.id.ptv_layout);
		waitUntil(new Condition() {
			public boolean met() {
				// Child 0 of ptv_layout is the pull header and child 1 the list; the wait ends
				// once data has come back and rows are laid out.
				LoadMoreListView list = (LoadMoreListView) layout.getChildAt(1);
				return list.getCount() > 1 && list.getChildCount() > 0;
			}
		});
		int header = layout.getChildAt(0).getMeasuredHeight();
		int slop = ViewConfiguration.get(main).getScaledTouchSlop();
		// The header must be taller than the touch slop, or the short and long pulls below could
		// not be told apart by distance.
		assertTrue(header > slop);

		// The finger travels slop + 2 * (header / 2), about one header height past the slop; with
		// header 100 and slop 16 that is 116 px, and the header must keep its idle text with the
		// list back at top 0.
		drag(layout, 100, 20, 100, 20 + slop + 2 * (header / 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("下拉刷新", headerText(layout));
		assertEquals(0, layout.getChildAt(1).getTop());

		// Not idled: the refresh's answer could already be waiting on the main looper.
		drag(layout, 100, 20, 100, 20 + slop + 2 * header + 10);
		// After a pull of slop + 2 * header + 10, e.g. 16 + 200 + 10 = 226 px, the header shows
		// its refreshing text and the list is held one header height down.
		assertEquals("正在刷新...", headerText(layout));
		assertEquals(header, layout.getChildAt(1).getTop());
		// The success text appears once the server's answer is delivered, then 600 ms of looper
		// time lets the header reset and the list return to top 0.
		waitUntil(new Condition() {
			public boolean met() {
				return "刷新成功".equals(headerText(layout));
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("下拉刷新", headerText(layout));
		assertEquals(0, layout.getChildAt(1).getTop());
	}

	@Test
	public void swipeMenuOpensOnlyOnALongMoveAndTapsReachTheirListeners() {
		TabMainActivity main = login("13900000002");
		((TabBottomView) main.findViewById(R.id.tbv_main)).setCurrentItem(2);
		final SwipeMenuListView list = (SwipeMenuListView) fragment(main, MessageFragment.class).getView().findViewById(R.id.sml_message_show);
		waitUntil(new Condition() {
			public boolean met() {
				return list.getChildCount() == 2;
			}
		});
		// The first row's title is kept so the end of the test can show that the delete removed
		// the second row, not this one.
		String first = rowTitle(list, 0);
		int slop = ViewConfiguration.get(main).getScaledTouchSlop();
		int right = list.getWidth() - 10;

		// A short move is a tap: the row stays closed and the message opens.
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		// The move is half the slop, e.g. 8 px for a slop of 16, so it stays under the threshold;
		// child 0 of a row is its content, whose left must stay 0.
		drag(list, right, row.getTop() + 5, right - slop / 2, row.getTop() + 5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, row.getChildAt(0).getLeft());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitUntil(new Condition() {
			public boolean met() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		// getNextStartedActivity consumes the MsgTextAct Intent, so the null check at the end sees
		// only starts caused by the swipe and the delete.
		assertEquals(MsgTextAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		idle(); // the list is reloaded after the tap: let that answer come back before swiping

		// A long move opens the second row's menu; its 删除 deletes that row.
		waitUntil(new Condition() {
			public boolean met() {
				return list.getChildCount() == 2;
			}
		});
		row = (ViewGroup) list.getChildAt(1);
		// The move is 3 * slop + 200 px, e.g. 248 px for a slop of 16, and the content's left
		// going below zero shows the menu, the row's child 1, opened.
		drag(list, right, row.getTop() + 5, right - 3 * slop - 200, row.getTop() + 5);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(row.getChildAt(0).getLeft() < 0);
		TextView delete = (TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
		assertEquals("删除", delete.getText().toString());
		delete.performClick();
		// The tap closes the row at once, before the server's answer shrinks the adapter to one
		// row.
		assertEquals(0, row.getChildAt(0).getLeft());
		waitUntil(new Condition() {
			public boolean met() {
				return list.getAdapter().getCount() == 1;
			}
		});
		idle();
		assertEquals(first, rowTitle(list, 0));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void dialogIsReusedAndEachShowResetsItsButtons() {
		TabMainActivity main = startApp();
		// Two calls return the same instance, so every show below reconfigures one dialog.
		MyDialog dialog = (MyDialog) main.getDialog();
		assertSame(dialog, main.getDialog());
		final int[] sure = new int[1];
		// showCancleAndSure fills the title, message and both button labels and returns the
		// dialog, so the sure listener is set on that same instance.
		dialog.showCancleAndSure("标题", "内容", "左", "右").setOnClickView(R.id.btn_sure, new ClickListener() {
			@Override
			public void onClick(View v) {
				sure[0]++;
			}
		});
		assertEquals("标题", dialogText(dialog, R.id.tv_dialog_title));
		assertEquals("内容", dialogText(dialog, R.id.tv_dialog_msg));
		assertEquals("左", dialogText(dialog, R.id.btn_cancle));
		assertEquals("右", dialogText(dialog, R.id.btn_sure));
		dialog.findViewById(R.id.btn_sure).performClick();
		assertEquals(1, sure[0]);
		assertFalse(dialog.isShowing());

		dialog.showCancle("被踢下线").setCancelable(false);
		assertEquals("确定", dialogText(dialog, R.id.btn_mid));
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.findViewById(R.id.btn_mid).performClick();
		assertFalse(dialog.isShowing());

		// The same dialog shown again: cancelable, and 确定 no longer runs the first listener.
		dialog.showExit();
		assertEquals("确定要退出吗？", dialogText(dialog, R.id.tv_dialog_msg));
		assertTrue(shadowOf(dialog).isCancelable());
		dialog.findViewById(R.id.btn_sure).performClick();
		assertEquals(1, sure[0]);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void savedStringsAndScreenScaling() {
		assertNull(SPUtil.getString("noSuchKey"));
		SPUtil.saveString("phone", "13900000002");
		assertEquals("13900000002", SPUtil.getString("phone"));
		SPUtil.clear();
		assertNull(SPUtil.getString("phone"));

		// sWidth is static and shared with other tests, so it is restored in finally even when an
		// assertion fails.
		int width = MyDevice.sWidth;
		MyDevice.sWidth = 540; // half the 1080 px design width
		try {
			// At half scale 0 stays 0, while 0.4 and -0.4, which halve to 0.2 and -0.2, must keep
			// one pixel with their sign.
			assertEquals(0, ViewUtil.scaleValue(0));
			assertEquals(1, ViewUtil.scaleValue(0.4f)); // a non-zero value keeps a pixel
			assertEquals(-1, ViewUtil.scaleValue(-0.4f));
			TextView view = new TextView(Robolectric.buildActivity(Activity.class).setup().get());
			ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT);
			params.leftMargin = 40;
			view.setLayoutParams(params);
			view.setPadding(20, 0, 0, 10);
			view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 44);
			// Expected at scale 0.5: width 300 to 150, margin 40 to 20, paddings 20 and 10 to 10
			// and 5, text 44 px to 22 px, while the MATCH_PARENT height is left unchanged.
			ViewUtil.scaleView(view);
			assertEquals(150, params.width);
			assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
			assertEquals(20, params.leftMargin);
			assertEquals(10, view.getPaddingLeft());
			assertEquals(5, view.getPaddingBottom());
			assertEquals(22f, view.getTextSize(), 0f);
		} finally {
			MyDevice.sWidth = width;
		}
	}

	/** A finger put down at (x1, y1), moved in steps to (x2, y2) and lifted. */
	private static void drag(View view, float x1, float y1, float x2, float y2) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Four moves at quarter steps, e.g. x from 300 to 100 gives 250, 200, 150 and 100, each 10
		// ms apart, so the up at 50 ms lands on the last move's point.
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/**
	 * Returns the first fragment of the given class held by the support FragmentManager, or fails
	 * the test if there is none.
	 */
	private static Fragment fragment(TabMainActivity main, Class<?> cls) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return f;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " not shown");
	}

	private static String headerText(ViewGroup layout) {
		// The status text is the first child of the first child of the pull header, which is
		// itself child 0 of ptv_layout.
		ViewGroup status = (ViewGroup) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
		return ((TextView) status.getChildAt(0)).getText().toString();
	}

	private static String rowTitle(ViewGroup list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.tv_item_fragment_message_title)).getText().toString();
	}

	private static String dialogText(BaseDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
