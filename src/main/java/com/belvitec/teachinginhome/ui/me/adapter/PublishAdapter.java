/*
 * Shows one published course per map: its title, grade and subject as plain text, and its hourly
 * price rendered through Html.fromHtml.
 */
package com.belvitec.teachinginhome.ui.me.adapter;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.adapter.ViewHolder;

import com.belvitec.teachinginhome.R;

import java.util.List;
import java.util.Map;

public class PublishAdapter extends CommonAdapter<Map<String, String>> {
public PublishAdapter(Context context, List<Map<String, String>> mDatas, int item_layout_id) {
        super(context, mDatas, item_layout_id, true);
    }

@Override
public void getView(ViewHolder holder, Map<String, String> data, int position) {
        holder.setText(R.id.tv_teacher_listview_title, data.get("tc_title"));
        holder.setText(R.id.tv_teacher_listview_phase,data.get("grade_name"));
        // Only the ￥ sign and tc_price sit inside the font tag, so a price of 80 shows as ￥80 in
        // #50d1bd followed by an uncolored /小时.
        holder.setText(R.id.tv_teacher_listview_subject,data.get("subject_name"));
        ((TextView)holder.getView(R.id.tv_teacher_listview_price)).setText(Html.fromHtml("<font color=\"#50d1bd\">￥"+data.get("tc_price")+"</font>"+"/小时"));
        }



}
