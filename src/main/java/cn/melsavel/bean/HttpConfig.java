/*
 * Static, app-wide request settings; UrlHead is prefixed to every path that BaseHttpActivity
 * sends.
 */
package cn.melsavel.bean;

public class HttpConfig {
    public static String UrlHead = "";
    public static int showImageOnLoading = 0;
    public static int showImageOnFail = 0;
    public static String diskCacheDir = null;
}
