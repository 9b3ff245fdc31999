/*
 * Drop-down popup that lists filter options and reports the tapped option's id and title to an
 * OnPopItemClickListene. The owner fills it through setData, which copies rows into the popup's
 * own list so the adapter keeps the same list instance. show dims the host window to 0.5 and opens
 * below the anchor view; the owner restores brightness with backgroundAlpha.
 */
package com.belvitec.teachinginhome.ui.teacher;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.melsavel.util.InflateUtil;
import cn.melsavel.util.ViewUtil;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseActivity;
import com.belvitec.teachinginhome.ui.teacher.adapter.TeacherFilterAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TeacherPopFilter extends PopupWindow {
    ListView lv_list;
    Context ctx;
    OnPopItemClickListene onItemClickListene;
    private TeacherFilterAdapter adapter;
    private List<Map<String, String>> data = new ArrayList<>();


    /**
     * Builds no content; only the three-argument constructor sets up the list, listener and
     * anchor.
     */
    protected TeacherPopFilter(Context context) {
        super(context);
    }

    private View mParentView;

    public TeacherPopFilter(Context context, OnPopItemClickListene onPopItemClickListene, View pview) {
        super(context);
        ctx = context;
        onItemClickListene = onPopItemClickListene;
        mParentView = pview;
        // Runs after the fields are set, because it reads ctx.
        iniDialog();
    }

    /**
     * 设置窗口参数
     */
    public void iniDialog() {
        ViewGroup v = (ViewGroup) InflateUtil.inflater(ctx, R.layout.teacher_list_pop_filter);
        lv_list = (ListView) v.findViewById(R.id.lv_list);
        setContentView(v);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Full width; the height is 900 scaled through ViewUtil.
        setHeight(ViewUtil.scaleValue(900.0f));

        setOutsideTouchable(true);
        // PopupWindow needs a background for touches outside it to dismiss it.
        setBackgroundDrawable(new BitmapDrawable());

        adapter = new TeacherFilterAdapter(ctx, data, R.layout.item_pop_teacher_filter);

        lv_list.setAdapter(adapter);
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes the popup's own copy of the options.
                onItemClickListene.onPopItemClick(data.get(i).get("id"), data.get(i).get("title"));

            }
        });

    }

    /**
     * 显示
     */
    public void show() {
        backgroundAlpha(ctx, 0.5f);
        // Opens 20 scaled units below the anchor with no horizontal offset.
        showAsDropDown(mParentView, 0, ViewUtil.scaleValue(20.0f));
    }

    /**
     * Copies rather than keeping the caller's list, so the adapter's list reference stays valid.
     */
    public void setData(List<Map<String, String>> data) {
        this.data.clear();
        this.data.addAll(data);
        adapter.notifyDataSetChanged();
    }

    interface OnPopItemClickListene {
        public void onPopItemClick(String id, String text);
    }

    /**
     * The context must be a BaseActivity, because its window attributes are what get dimmed.
     */
    public void backgroundAlpha(Context context, float bgAlpha) {
        WindowManager.LayoutParams lp = ((BaseActivity) context).getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        ((BaseActivity) context).getWindow().setAttributes(lp);
    }

}
