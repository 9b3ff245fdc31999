/*
 * Lets each row of a ListView be dragged left to reveal a row of buttons beside it. Touch events
 * pass through onInterceptTouchEvent and onTouchEvent into touchDown, which records the down point
 * and finds the MenuLayout under it, and startSwipe, which picks a sideways swipe or a vertical
 * scroll once the finger passes the touch slop. While mTouchState is TOUCH_STATE_X, each move
 * drags the row by the finger's horizontal distance, and the lift opens or closes it. mOpenView
 * tracks the row left open so the next down elsewhere closes it, and MenuAdapter wraps every row
 * in a MenuLayout that is reset to closed whenever it is rebound.
 */
package cn.melsavel.ui.sliding;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

import cn.melsavel.ui.sliding.listener.OnMenuItemClickListener;

/**
 * ListView whose rows can be swiped left to show a menu built by the SwipeMenuCreator. The adapter
 * given to setAdapter is wrapped so each row sits beside its menu, which is hidden to the right.
 */
public class SwipeMenuListView extends ListView {
    /**
     * NONE until the gesture's direction is decided, X for a sideways swipe this class handles, Y
     * for a vertical move left to the ListView.
     */
    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_X = 1;
    private static final int TOUCH_STATE_Y = 2;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private int mTouchSlop;
    private float mDownX, mDownY;
    private int mTouchState;
    /** The row under the finger, and the row whose menu is open. */
    private MenuLayout mTouchView, mOpenView;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Distance in pixels the finger must travel before a move counts as a drag in either
        // direction.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The creator is asked for a fresh menu each time a row starts to open. */
    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter passes through unwrapped so the list can still be cleared.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true takes the rest of the gesture from the child row, so later events
                // arrive at onTouchEvent.
                if (startSwipe(ev)) {
                    mTouchView.swipe((int) (ev.getX() - mDownX));
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // After interception startSwipe would return false, because the state is no longer
                // NONE, so the X check keeps later moves dragging.
                if (mTouchState == TOUCH_STATE_X || startSwipe(ev)) {
                    mTouchView.swipe((int) (ev.getX() - mDownX));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchState == TOUCH_STATE_X) {
                    // A finger that ended left of where it went down opens the menu.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getX() < mDownX) {
                        mTouchView.open();
                        mOpenView = mTouchView;
                    } else {
                        // A cancel, or a lift at or right of the down point, snaps the row shut.
                        mTouchView.close();
                    }
                    mTouchState = TOUCH_STATE_NONE;
                    return true;
                }
                break;
        }
        // Vertical and undecided gestures get the ListView's normal scrolling and clicks.
        return super.onTouchEvent(ev);
    }

    private void touchDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mTouchState = TOUCH_STATE_NONE;
        // Converts the adapter position to a child index, e.g. position 12 with position 10 first
        // visible gives child 2; when no row is hit, pointToPosition gives -1 and getChildAt
        // returns null.
        View view = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
        mTouchView = view instanceof MenuLayout ? (MenuLayout) view : null;
        // A touch anywhere but on the open menu closes it.
        if (mOpenView != null && (mOpenView != mTouchView || mDownX < mOpenView.getMenuLeft())) {
            mOpenView.close();
            mOpenView = null;
        }
        if (mTouchView != null) {
            // Remembers the current offset so dragging an already open row continues from its open
            // position.
            mTouchView.startTouch();
        }
    }

    /** Starts a swipe once the finger has moved sideways past the touch slop. */
    private boolean startSwipe(MotionEvent ev) {
        // Returns false once the direction is decided, when no row is under the finger, or when no
        // creator is set.
        if (mTouchState != TOUCH_STATE_NONE || mTouchView == null || mMenuCreator == null) {
            return false;
        }
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        // Ties go to vertical: with a slop of 8, dx = dy = 20 becomes TOUCH_STATE_Y.
        if (dy > mTouchSlop && dy >= dx) {
            mTouchState = TOUCH_STATE_Y;
        } else if (dx > mTouchSlop && dx > dy) {
            mTouchState = TOUCH_STATE_X;
            // An open row keeps its menu; a closed one gets a fresh menu here so mMenuWidth is set
            // before swipe clamps the offset.
            if (!mTouchView.isOpen()) {
                SwipeMenu menu = new SwipeMenu(getContext());
                mMenuCreator.create(menu);
                mTouchView.setMenu(menu);
            }
            // The list itself must not scroll or click for this gesture.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            // Stops parent views from intercepting the rest of this gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // False for a vertical gesture and for one still inside the slop.
        return mTouchState == TOUCH_STATE_X;
    }

    /** Hands the rows of the caller's adapter out wrapped in MenuLayouts. */
    private class MenuAdapter implements WrapperListAdapter {
        private ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because every view this adapter hands out is a MenuLayout.
            MenuLayout row = convertView == null ? new MenuLayout(getContext()) : (MenuLayout) convertView;
            // The previous content is passed back as the wrapped adapter's convertView so that
            // adapter can reuse its own row; setContentView swaps views only when a different one
            // comes back.
            row.setContentView(mAdapter.getView(position, row.mContentView, parent));
            // Kept for the menu buttons, which report it on click.
            row.mPosition = position;
            // A recycled row may have been left open for another item, so it is shown closed.
            row.close();
            return row;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // Forwarding view types makes ListView recycle per type, so the content handed back at
            // getView matches what the wrapped adapter expects for that position.
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers attach to the wrapped adapter, so its notifyDataSetChanged reaches the
            // list directly.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }

    /**
     * One row: the caller's row view, with the menu laid out right of it. Swiping moves both left
     * by up to the menu's width.
     */
    private class MenuLayout extends ViewGroup {
        View mContentView;
        int mPosition;
        private LinearLayout mMenuView;
        private SwipeMenu mMenu;
        /**
         * Sum of the item widths and the furthest the content can move left.
         */
        private int mMenuWidth;
        /** Horizontal offset of the content: 0 closed, -mMenuWidth open. */
        private int mOffset;
        /**
         * Offset at the last down, the base that swipe adds the finger's distance to.
         */
        private int mStartOffset;

        MenuLayout(Context context) {
            super(context);
            // Uses ListView's own params type for its children.
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            mMenuView = new LinearLayout(context);
            // Added first, so the content inserted at index 0 later sits at index 0 and the menu
            // at index 1.
            addView(mMenuView);
        }

        void setContentView(View content) {
            if (content != mContentView) {
                if (mContentView != null) {
                    removeView(mContentView);
                }
                mContentView = content;
                addView(content, 0);
            }
        }

        void setMenu(SwipeMenu menu) {
            mMenu = menu;
            mMenuView.removeAllViews();
            mMenuWidth = 0;
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                TextView title = new TextView(getContext());
                title.setGravity(Gravity.CENTER);
                title.setText(item.getTitle());
                title.setTextSize(item.getTitleSize());
                title.setTextColor(item.getTitleColor());
                title.setBackground(item.getBackground());
                final int index = i;
                // A tap reports the row position, menu and item index, then closes the row and
                // clears mOpenView.
                title.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnMenuItemClickListener != null) {
                            mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index);
                        }
                        close();
                        mOpenView = null;
                    }
                });
                mMenuView.addView(title, new LinearLayout.LayoutParams(item.getWidth(),
                        LayoutParams.MATCH_PARENT));
                // E.g. items 150 and 200 wide give mMenuWidth 350, so the offset ranges from -350
                // to 0.
                mMenuWidth += item.getWidth();
            }
            // Measured and placed at once, because the menu is set in the middle of a gesture
            // rather than during a layout pass.
            measureMenu();
            placeChildren();
        }

        void startTouch() {
            mStartOffset = mOffset;
        }

        void swipe(int dx) {
            // Clamped to the menu's width: from 0 with mMenuWidth 350, dx -500 gives -350 and dx
            // +40 gives 0.
            mOffset = Math.max(-mMenuWidth, Math.min(0, mStartOffset + dx));
            placeChildren();
        }

        void open() {
            mOffset = -mMenuWidth;
            placeChildren();
        }

        void close() {
            mOffset = 0;
            placeChildren();
        }

        boolean isOpen() {
            // Any partly dragged offset counts as open, so such a row keeps its menu when the next
            // swipe starts.
            return mOffset != 0;
        }

        int getMenuLeft() {
            // Left edge of the menu in row coordinates: width 1080 opened by 350 gives 730.
            return getWidth() + mOffset;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The content is forced to the full width, and the row takes the content's measured
            // height.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, mContentView.getLayoutParams().height));
            setMeasuredDimension(width, mContentView.getMeasuredHeight());
            measureMenu();
        }

        private void measureMenu() {
            // Made exactly as wide as the items and as tall as the content; before any menu is
            // set, mMenuWidth is 0 and the menu has no width.
            mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mContentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            placeChildren();
        }

        private void placeChildren() {
            int width = getWidth();
            int height = mContentView.getMeasuredHeight();
            mContentView.layout(mOffset, 0, mOffset + width, height);
            // The menu begins where the content ends, so at offset 0 it lies just past the row's
            // right edge.
            mMenuView.layout(width + mOffset, 0, width + mOffset + mMenuWidth, height);
        }
    }
}
