/*
 * A generic ListView adapter over a caller-supplied list. The framework's getView obtains a
 * ViewHolder from ViewHolder.get, which receives the recycled convertView and this adapter's
 * layout id, inflater and scale flag. It then hands that holder, the item and its position to the
 * abstract getView, where a subclass binds data. The list reference is stored as given, so the
 * adapter and the caller share one list. Each mutator changes that list and then calls
 * notifyDataSetChanged to redraw.
 */
package cn.melsavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter {
    private final int mItemLayoutId;
    public Context mContext;
    private LayoutInflater mInflater;
    public List<T> list;
    /**
     * Only the four-argument constructor sets this; otherwise it stays false. It is passed
     * straight through to ViewHolder.get.
     */
    boolean isScale;

    public CommonAdapter(Context context, List<T> list, int itemLayoutId) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.list = list;
        this.mItemLayoutId = itemLayoutId;
    }

    public CommonAdapter(Context context, List<T> list, int itemLayoutId, boolean isScale) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.isScale = isScale;
        this.list = list;
        this.mItemLayoutId = itemLayoutId;
    }

    public abstract void getView(ViewHolder holder, T item, int position);

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id shifts whenever an earlier element is
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when the framework supplies one, so the abstract getView must set
        // every view it touches, or stale values from a recycled row remain.
        final ViewHolder viewHolder = getViewHolder(convertView, parent);
        getView(viewHolder, getItem(position), position);
        return viewHolder.getConvertView();
    }

    private ViewHolder getViewHolder(View convertView, ViewGroup parent) {
        return ViewHolder.get(convertView, parent, mItemLayoutId, mInflater, isScale);
    }

    public void addAll(List<T> elem) {
        list.addAll(elem);
        notifyDataSetChanged();
    }

    public void remove(T elem) {
        list.remove(elem);
        notifyDataSetChanged();
    }

    public void remove(int index) {
        list.remove(index);
        notifyDataSetChanged();
    }

    /**
     * The list is cleared before copying, so passing the adapter's own list as elem would leave it
     * empty.
     */
    public void replaceAll(List<T> elem) {
        list.clear();
        list.addAll(elem);
        notifyDataSetChanged();
    }

}
