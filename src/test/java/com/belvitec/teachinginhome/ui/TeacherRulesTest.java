package com.belvitec.teachinginhome.ui;

import static com.belvitec.teachinginhome.ui.TeacherJobsTest.STUDENT_PHONE;
import static com.belvitec.teachinginhome.ui.TeacherJobsTest.buy;
import static com.belvitec.teachinginhome.ui.TeacherJobsTest.call;
import static com.belvitec.teachinginhome.ui.TeacherJobsTest.openFrom;
import static com.belvitec.teachinginhome.ui.TeacherJobsTest.openFromMain;
import static com.belvitec.teachinginhome.ui.TeacherJobsTest.pickPicture;
import static com.belvitec.teachinginhome.ui.TeacherJobsTest.row;
import static com.belvitec.teachinginhome.ui.TeacherJobsTest.rowText;
import static com.belvitec.teachinginhome.ui.TeacherJobsTest.selected;
import static com.belvitec.teachinginhome.ui.TeacherJobsTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvitec.teachinginhome.AppTestBase;
import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.bean.Teacher;
import com.belvitec.teachinginhome.ui.tab.TabMainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The rules the teacher jobs rest on: application states, te_teaching slot codes, payout and refund states. */
public class TeacherRulesTest extends AppTestBase {

	/** A rejected application reopens the form with the pictures sent before, enough to send again. */
	@Test
	public void rejectedApplicationReopensWithEarlierPictures() throws Exception {
		Teacher.cardimg = "";
		TabMainActivity main = login(STUDENT_PHONE);
		final Activity reg = openFromMain(main);
		pickPicture(reg, R.id.iv_teacherregister_id);
		click(reg, R.id.btn_me_teacherregister_sub);
		waitUntil(finished(reg));
		server.rejectTeacher(STUDENT_PHONE);
		final Activity again = openFromMain(main);
		assertEquals("审核未通过，请重新提交资料", lastToast());
		waitUntil(new Condition() {
			public boolean met() {
				return ((ImageView) again.findViewById(R.id.iv_teacherregister_id)).getDrawable() != null;
			}
		});
		click(again, R.id.btn_me_teacherregister_sub);
		waitForToast("资料已提交，请等待审核");
	}

	/** Offline certification already granted is not asked again. */
	@Test
	public void grantedOfflineCertificationIsNotAskedAgain() {
		Activity home = openFromMain(login(TEACHER_PHONE));
		assertEquals("申请成功", text(home, R.id.tv_teacher_register));
		click(home, R.id.btn_teacher_register);
		assertEquals("你已申请成功", lastToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Slot codes: a whole day off, a lone evening ("3") and a lone afternoon are sent and read back as saved. */
	@Test
	public void slotCodesReadBackAsSaved() {
		Activity home = openFromMain(login(TEACHER_PHONE));
		Activity times = openFrom(home, R.id.btn_teacher_date);
		GridView cells = (GridView) times.findViewById(R.id.gv_day);
		((GridView) times.findViewById(R.id.gv_list)).performItemClick(null, 5, 0); // Saturday off
		cells.performItemClick(null, 5, 0); // Tuesday evening
		cells.performItemClick(null, 20, 0); // Sunday evening
		cells.performItemClick(null, 18, 0); // Sunday morning off
		cells.performItemClick(null, 2, 0); // Monday evening off
		cells.performItemClick(null, 1, 0); // Monday afternoon
		click(times, R.id.btn_sure);
		waitUntil(finished(times));
		assertEquals("2", Teacher.teachtime.get(0).get("time")); // what was sent, without a leading comma
		assertEquals("3", Teacher.teachtime.get(1).get("time"));
		Activity reopened = openFrom(home, R.id.btn_teacher_date);
		assertEquals(Arrays.asList(2, 6, 9, 15, 20, 21), selected((GridView) reopened.findViewById(R.id.gv_day)));
		assertEquals(Arrays.asList(1, 2, 3, 5, 7), selected((GridView) reopened.findViewById(R.id.gv_list)));
	}

	/** Rows follow the payout and refund states; a payout is capped by what is not yet paid out. */
	@Test
	public void payoutAndRefundStatesOnOrderRows() throws Exception {
		server.addBalance(STUDENT_PHONE, "1000");
		call("StuApplyReturn", "pdcid", buy("3", "1"), "reason", "换时间了"); // refund asked
		String paid = buy("1", "3"); // 240, 100 paid out
		call("TeaApplyGet", "pdcid", paid, "money", "100");
		call("StuAgreeGet", "pdcid", paid);
		String refused = buy("2", "2"); // payout refused by the student, refund refused by the teacher
		call("TeaApplyGet", "pdcid", refused, "money", "50");
		call("StuRefushGet", "pdcid", refused, "reason", "还没上课");
		call("StuApplyReturn", "pdcid", refused, "reason", "不想上了");
		call("TeaRefushReturn", "pdcid", refused, "reason", "已上过课");
		String returned = buy("3", "1"); // refunded: the order is done
		call("StuApplyReturn", "pdcid", returned, "reason", "搬家了");
		call("TeaAgreeReturn", "pdcid", returned);
		Activity orders = openFrom(openFromMain(login(TEACHER_PHONE)), R.id.btn_teacher_course);
		AdapterView<?> rows = (AdapterView<?>) orders.findViewById(R.id.lm_list);
		waitForRows(rows, 3); // refused, paid, refund asked
		View r = row(rows, 0);
		assertEquals(View.VISIBLE, r.findViewById(R.id.tv_my_teaching_listview_show).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.btn_my_teaching_listview_noapply).getVisibility());
		assertEquals("退款被拒绝", rowText(rows, 0, R.id.btn_my_teaching_listview_refund));
		View reused = rows.getAdapter().getView(2, row(rows, 0), rows); // a row view recycled for another order
		assertEquals("退款申请", ((TextView) reused.findViewById(R.id.btn_my_teaching_listview_refund)).getText().toString());
		rows.getAdapter().getView(0, reused, rows).findViewById(R.id.btn_my_teaching_listview_refund).performClick();
		assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
		r.findViewById(R.id.btn_my_teaching_listview_noapply).performClick(); // ask again after the refused payout
		assertEquals("该订单总金额：￥200.0", text(next(orders), R.id.tv_apply_money_name));
		assertEquals("已打款：￥100", rowText(rows, 1, R.id.tv_my_teaching_listview_yet));
		row(rows, 1).findViewById(R.id.btn_my_teaching_listview_noapply).performClick();
		Activity apply = next(orders);
		assertEquals("该订单总金额：￥140.0", text(apply, R.id.tv_apply_money_name));
		type(apply, R.id.et_apply_name_money, "0");
		click(apply, R.id.btn_apply_money_sub);
		assertEquals("不能为零", lastToast());
		type(apply, R.id.et_apply_name_money, "140.01");
		click(apply, R.id.btn_apply_money_sub);
		assertEquals("申请的金额不能大于总金额", lastToast());
		click(orders, R.id.cb_teacher_my_teaching_past);
		waitForRows(rows, 3); // returned and the two seeded orders
		assertEquals(View.INVISIBLE, row(rows, 0).findViewById(R.id.btn_my_teaching_listview_refund).getVisibility());
		assertEquals(View.INVISIBLE, row(rows, 0).findViewById(R.id.btn_my_teaching_listview_noapply).getVisibility());
	}
}
