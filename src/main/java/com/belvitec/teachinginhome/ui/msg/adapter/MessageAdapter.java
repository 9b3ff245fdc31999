/*
 * Binds each message map to one list row. A read status of "1" gives the title, time and text one
 * color, and any other value gives all three a second color. The row is then filled with the
 * title, the time formatted by DateUtil.times and m_remark.
 */
package com.belvitec.teachinginhome.ui.msg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.adapter.ViewHolder;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.util.DateUtil;

import java.util.List;
import java.util.Map;

/**
 * 消息适配器
 */
public class MessageAdapter  extends CommonAdapter<Map<String, String>> {
    public MessageAdapter(Context context, List<Map<String, String>> datas, int layoutId) {
        super(context, datas, layoutId,true);
    }

    @Override
    public void getView(ViewHolder holder, Map<String, String> item, int position) {
        // Both branches set the color of all three views. A row view bound again for another item
        // therefore never keeps the earlier item's color. um_readstatus must be present in every
        // item.
        if (item.get("um_readstatus").equals("1")){
            ((TextView) holder.getView(R.id.tv_item_fragment_message_title)).setTextColor(Color.parseColor("#B9B7B7"));
            ((TextView) holder.getView(R.id.tv_item_fragment_message_time)).setTextColor(Color.parseColor("#B9B7B7"));
            ((TextView) holder.getView(R.id.tv_item_fragment_message_context)).setTextColor(Color.parseColor("#B9B7B7"));
        }else {
            ((TextView) holder.getView(R.id.tv_item_fragment_message_title)).setTextColor(Color.parseColor("#393939"));
            ((TextView) holder.getView(R.id.tv_item_fragment_message_time)).setTextColor(Color.parseColor("#393939"));
            ((TextView) holder.getView(R.id.tv_item_fragment_message_context)).setTextColor(Color.parseColor("#393939"));
        }
        // The row shows the m_remark summary, while the detail screen MsgTextAct shows m_comment.
        holder.setText(R.id.tv_item_fragment_message_title,item.get("m_title"));
        holder.setText(R.id.tv_item_fragment_message_time, DateUtil.times(item.get("m_time")));
        holder.setText(R.id.tv_item_fragment_message_context,item.get("m_remark"));
    }
}
