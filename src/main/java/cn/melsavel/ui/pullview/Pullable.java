package cn.melsavel.ui.pullview;

/**
 * Content of a pull-to-refresh container: tells whether it may be pulled down (it is at its top)
 * or up (it is at its bottom).
 */
public interface Pullable {
	boolean canPullDown();

	boolean canPullUp();
}
