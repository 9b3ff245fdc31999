/*
 * Binds each filter option map to a list row by writing its title entry into tv_title, the only
 * view this adapter sets; any other keys in the map are ignored.
 */
package com.belvitec.teachinginhome.ui.teacher.adapter;

import android.content.Context;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.adapter.ViewHolder;

import com.belvitec.teachinginhome.R;

import java.util.List;
import java.util.Map;

public class TeacherFilterAdapter extends CommonAdapter<Map<String,String>> {

	public TeacherFilterAdapter(Context context,
			List<Map<String,String>> listMap, int resourceId) {
		super(context, listMap, resourceId, true);
	}

	@Override
	public void getView(ViewHolder helper, Map<String,String> item, int position) {
		helper.setText(R.id.tv_title, item.get("title"));
	}

}
