/*
 * Draws one day label per string and highlights the days a teacher teaches. A row is chosen by its
 * 1-based position, checked against the teachTimes list copied in at construction.
 */
package com.belvitec.teachinginhome.ui.me.adapter;

import android.content.Context;
import android.widget.TextView;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.adapter.ViewHolder;

import com.belvitec.teachinginhome.R;

import java.util.LinkedList;
import java.util.List;

public class TeacherCourseDayAdatper extends CommonAdapter<String> {

    public List<String> teachTimes = new LinkedList<String>();

    public TeacherCourseDayAdatper(Context context, List<String> mDatas, int item_layout_id, List<String> teachTimes) {
        super(context, mDatas, item_layout_id, true);
        // Each entry goes into this adapter's own list, so later changes to the caller's list are
        // not seen; passing a null list throws NullPointerException.
        for (String str : teachTimes) this.teachTimes.add(str);
    }

    @Override
    public void getView(ViewHolder holder, String data, int position) {
        TextView tv_name = (TextView) holder.getView(R.id.tv_name);
        tv_name.setText(data);

        // Row 0 is highlighted when teachTimes holds "1"; entries must match exactly, so "01"
        // never matches.
        if (contains(teachTimes,position+1+"")) {
            tv_name.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_day_bg));
            tv_name.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            tv_name.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_gray_ti_bg));
            tv_name.setTextColor(mContext.getResources().getColor(R.color.gray_b3b3b3));
        }
    }

    public boolean contains(List<String> array, String source) {
        return array.contains(source);
    }
}
