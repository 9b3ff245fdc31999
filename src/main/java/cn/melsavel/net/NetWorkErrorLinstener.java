/*
 * Callback that BaseHttpActivity calls with the error message when a request fails, instead of
 * showing its error dialog.
 */
package cn.melsavel.net;

public interface NetWorkErrorLinstener {
    /**
     * 访问http有问题时可以用这种方式关闭dialog
     */
    public void onError(String msg);

}
