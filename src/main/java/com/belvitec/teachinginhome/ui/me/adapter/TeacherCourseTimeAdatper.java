/*
 * Draws one time-slot label per string, with a green background for slots found in teachTimes and
 * a gray one otherwise. teachTimes is copied in at construction.
 */
package com.belvitec.teachinginhome.ui.me.adapter;

import android.content.Context;
import android.widget.TextView;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.adapter.ViewHolder;

import com.belvitec.teachinginhome.R;

import java.util.LinkedList;
import java.util.List;

public class TeacherCourseTimeAdatper extends CommonAdapter<String> {
    public List<String> teachTimes = new LinkedList<String>();

    public TeacherCourseTimeAdatper(Context context, List<String> mDatas, int item_layout_id,List<String> teachTimes) {
        super(context, mDatas, item_layout_id, true);
        // Because of this copy, later edits to the caller's list do not change which rows are
        // green.
        for(String str : teachTimes) this.teachTimes.add(str);
    }

    @Override
    public void getView(ViewHolder holder, String data,int position) {
        TextView tv_name = (TextView) holder.getView(R.id.tv_name);
        tv_name.setText(data);

        // Matching is by 1-based position as a string, not by the label text: the third row is
        // green only if teachTimes contains "3".
        if(contains(teachTimes,position+1+"")){
            tv_name.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_green_bg));
        }else{
            tv_name.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_gray_bg));
        }
    }

    public boolean contains(List<String> array,String source){
            return array.contains(source);
    }
}
