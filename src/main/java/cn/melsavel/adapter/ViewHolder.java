package cn.melsavel.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsavel.util.ViewUtil;

/**
 * Row holder for CommonAdapter: keeps the row view in its tag and caches the views looked up by
 * id.
 */
public class ViewHolder {
    private final SparseArray<View> mViews;
    private View mConvertView;

    private ViewHolder(ViewGroup parent, int layoutId, LayoutInflater inflater, boolean isScale) {
        this.mViews = new SparseArray<View>();
        mConvertView = inflater.inflate(layoutId, parent, false);
        if (isScale) {
            // 根据屏幕等比缩放
            if (mConvertView instanceof ViewGroup)
                ViewUtil.scaleContentView((ViewGroup) mConvertView);
            else
                ViewUtil.scaleView(mConvertView);
        }
        mConvertView.setTag(this);
    }

    /**
     * Inflates a new row when convertView is null, otherwise returns the holder kept in its tag.
     */
    public static ViewHolder get(View convertView, ViewGroup parent, int layoutId, LayoutInflater inflater, boolean isScale) {
        if (convertView == null) {
            return new ViewHolder(parent, layoutId, inflater, isScale);
        }
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    /**
     * Unchecked cast, as BaseHttpActivity.findView.
     */
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public ViewHolder setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }
}
