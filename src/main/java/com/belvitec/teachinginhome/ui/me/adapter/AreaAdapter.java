/*
 * Binds each area map to one list row by writing its a_name value into the row's text view;
 * CommonAdapter supplies the rows and calls getView for each position.
 */
package com.belvitec.teachinginhome.ui.me.adapter;

import android.content.Context;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.adapter.ViewHolder;

import com.belvitec.teachinginhome.R;

import java.util.List;
import java.util.Map;

public class AreaAdapter extends CommonAdapter<Map<String, String>> {

    public AreaAdapter(Context context, List<Map<String, String>> mDatas, int item_layout_id) {
        super(context, mDatas, item_layout_id, true);
    }

    @Override
    public void getView(ViewHolder holder, Map<String, String> area, int position) {
        holder.setText(R.id.tv_item_area_listview, area.get("a_name"));
    }
}
