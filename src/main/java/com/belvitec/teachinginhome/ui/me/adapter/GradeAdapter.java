/*
 * Binds each grade map to a row by writing grade_name into tv_item_area_listview, the same view id
 * AreaAdapter fills, so both can use one row layout.
 */
package com.belvitec.teachinginhome.ui.me.adapter;

import android.content.Context;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.adapter.ViewHolder;

import com.belvitec.teachinginhome.R;

import java.util.List;
import java.util.Map;

public class GradeAdapter extends CommonAdapter<Map<String,String>> {
    public GradeAdapter(Context context, List<Map<String,String>> mDatas, int item_layout_id) {
        super(context, mDatas, item_layout_id, true);
    }


    @Override
    public void getView(ViewHolder holder, Map<String,String> grade, int position) {
        holder.setText(R.id.tv_item_area_listview, grade.get("grade_name"));
    }
}
