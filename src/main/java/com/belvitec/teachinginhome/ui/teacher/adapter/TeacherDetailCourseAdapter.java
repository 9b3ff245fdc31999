/*
 * Fills each list row from one course map, showing title, grade, subject and hourly price, and
 * makes the row's buy button open TeacherBuyCourseAct with that course's ids and details as
 * extras.
 */
package com.belvitec.teachinginhome.ui.teacher.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.adapter.ViewHolder;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseActivity;
import com.belvitec.teachinginhome.ui.teacher.TeacherBuyCourseAct;

import java.util.List;
import java.util.Map;

public class TeacherDetailCourseAdapter extends CommonAdapter<Map<String,String>> {

	public TeacherDetailCourseAdapter(Context context,
			List<Map<String,String>> listMap, int resourceId) {
		super(context, listMap, resourceId, true);
	}

	@Override
	public void getView(ViewHolder helper,final Map<String,String> item, int position) {
		helper.setText(R.id.tv_teachTitle, item.get("tc_title"));
		helper.setText(R.id.tv_teachGrade, item.get("grade_name"));
		helper.setText(R.id.tv_teachSubject, item.get("subject_name"));
		// A tc_price of 80 renders as ￥80/小时; a missing key renders as null, since string
		// concatenation turns null into that text.
		helper.setText(R.id.tv_teachPrice, "￥"+item.get("tc_price")+"/小时");
		helper.getView(R.id.tv_bugCourse).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The context must be a BaseActivity or this cast fails on click; without a login
				// the click does nothing here.
				if(((BaseActivity)mContext).isLogin()){
					Intent intent = new Intent(mContext,TeacherBuyCourseAct.class);
					intent.putExtra("teacherId", item.get("te_id"));
					intent.putExtra("courseId", item.get("tc_id"));
					
					intent.putExtra("grade", item.get("grade_name"));
					intent.putExtra("subject", item.get("subject_name"));
					intent.putExtra("price", item.get("tc_price"));
					
					((BaseActivity)mContext).openActivity(intent);
				}
				
			}
		});
	}

}
