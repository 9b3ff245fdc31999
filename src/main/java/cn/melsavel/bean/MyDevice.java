/*
 * Static screen metrics and a device identifier string shared app-wide; nothing shown here assigns
 * them.
 */
package cn.melsavel.bean;

/**
 * Funtion : 所有设备信息
 */
public class MyDevice {
    //手机屏幕信息
    public static int sWidth;
    public static int sHeight;
    public static float sDensity;
    public static float sScaledDensity;
    public static String IMEI;
}
