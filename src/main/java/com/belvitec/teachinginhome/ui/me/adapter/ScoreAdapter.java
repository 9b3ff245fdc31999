/*
 * Shows one rating per map: the student name, comment, formatted time and star count. When the
 * back field holds a reply, it also shows the tm_comment from that JSON text after a reply label.
 */
package com.belvitec.teachinginhome.ui.me.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RatingBar;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.adapter.ViewHolder;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.util.DateUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreAdapter extends CommonAdapter<Map<String,String>> {
    public ScoreAdapter(Context context, List<Map<String,String>> mDatas, int item_layout_id) {
        super(context, mDatas, item_layout_id, true);
    }

    @Override
    public void getView(ViewHolder holder, Map<String,String> data, int position) {
        holder.setText(R.id.tv_teacher_score_name, data.get("st_name"));
        holder.setText(R.id.tv_teacher_score_context,data.get("tm_comment"));
        holder.setText(R.id.tv_teacher_score_time, DateUtil.times(data.get("tm_time")));
        RatingBar ratingBar=(RatingBar)holder.getView(R.id.ratingbar);
        // tm_star must be an integer string; a null value, or text such as 4.5, makes parseInt
        // throw NumberFormatException.
        ratingBar.setRating(Integer.parseInt(data.get("tm_star")));
        // An empty or null back hides the divider and the reply text; any other value hides the
        // reply button and shows both.
        if(TextUtils.isEmpty(data.get("back"))){
            holder.getView(R.id.v_show).setVisibility(View.GONE);
            holder.getView(R.id.tv_reply).setVisibility(View.GONE);
        }else{
            holder.getView(R.id.btn_reply).setVisibility(View.GONE);
            holder.getView(R.id.v_show).setVisibility(View.VISIBLE);
            holder.getView(R.id.tv_reply).setVisibility(View.VISIBLE);
            JSONObject back;
            // If back is not valid JSON or has no tm_comment, the exception is only logged and
            // tv_reply keeps the text it already had.
            try {
                back = new JSONObject(data.get("back"));
                holder.setText(R.id.tv_reply, "老师回复："+back.getString("tm_comment"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
