/*
 * Fills one saved-teacher row per map: name, school, QQ and phone as text, and a round head image
 * loaded from a fixed server host plus the relative path in te_headurl.
 */
package com.belvitec.teachinginhome.ui.me.adapter;

import android.content.Context;
import android.widget.ImageView;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.adapter.ViewHolder;
import cn.melsavel.util.ImageUtil;

import com.belvitec.teachinginhome.R;

import java.util.List;
import java.util.Map;

public class CollectAdapter extends CommonAdapter<Map<String, String>> {
    public CollectAdapter(Context context, List<Map<String, String>> data, int item_layout_id) {
        super(context, data, item_layout_id, true);
    }

    @Override
    public void getView(ViewHolder holder, Map<String, String> collect, int position) {
        holder.setText(R.id.tv_collect_name, collect.get("te_name"));
        holder.setText(R.id.tv_collect_school, collect.get("te_school"));
        // A missing QQ or phone key shows as the text null after its label, because Java string
        // concatenation turns a null value into "null".
        holder.setText(R.id.tv_collect_qq, "qq：" + collect.get("te_qq"));
        holder.setText(R.id.tv_collect_phone, "手机：" + collect.get("te_phone"));
        ImageUtil.loadCircleImage((ImageView) holder.getView(R.id.iv_collect_img), " http://server.example" + collect.get("te_headurl"));

    }
}
