package cn.melsavel.ui.sliding.listener;

import cn.melsavel.ui.sliding.SwipeMenu;

/**
 * Called when an item of a row's swipe menu is tapped; index is the item's place in the menu.
 */
public interface OnMenuItemClickListener {
    void onMenuItemClick(int position, SwipeMenu menu, int index);
}
