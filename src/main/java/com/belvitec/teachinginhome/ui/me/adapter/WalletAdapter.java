/*
 * Shows one wallet record per map: its formatted time, its payment type, and the amount. The
 * amount is drawn in #E24348 when it contains a minus sign and in #50d1bd otherwise.
 */
package com.belvitec.teachinginhome.ui.me.adapter;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.adapter.ViewHolder;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.util.DateUtil;

import java.util.List;
import java.util.Map;

public class WalletAdapter extends CommonAdapter<Map<String, String>> {
    public WalletAdapter(Context context, List<Map<String, String>> mDatas, int item_layout_id) {
        super(context, mDatas, item_layout_id, true);
    }

    @Override
    public void getView(ViewHolder holder, Map<String, String> data, int position) {
        holder.setText(R.id.tv_item_wallet_listview_time, DateUtil.times(data.get("c_time")));
        holder.setText(R.id.tv_item_wallet_listview_type,"消费方式："+data.get("c_type"));
        // A '-' anywhere in c_money selects the first color, so "-20.00" gets #E24348 and "20.00"
        // gets #50d1bd; a null c_money throws NullPointerException.
        if(data.get("c_money").indexOf("-")!=-1){
            ((TextView)holder.getView(R.id.tv_item_wallet_listview_money)).setText(Html.fromHtml("余额：<font color=\"#E24348\">￥" + data.get("c_money") + "</font>"));
        }else{
            ((TextView)holder.getView(R.id.tv_item_wallet_listview_money)).setText(Html.fromHtml("余额：<font color=\"#50d1bd\">￥" + data.get("c_money") + "</font>"));
        }
    }
}
