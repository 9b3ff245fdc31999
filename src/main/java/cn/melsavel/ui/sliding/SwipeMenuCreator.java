/*
 * One-method callback that is handed a SwipeMenu to work on.
 */
package cn.melsavel.ui.sliding;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
