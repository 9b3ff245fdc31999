/*
 * Sets up process-wide state once the application starts. It copies the screen metrics into
 * MyDevice's static fields and builds the single RequestQueue, whose results are posted to the
 * main thread. The static getters read fields that onCreate assigns, so getQueue returns null
 * until onCreate has run.
 */
package cn.melsavel;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import cn.melsavel.bean.MyDevice;
import cn.melsavel.net.HandlerDelivery;
import cn.melsavel.net.RequestQueue;
import cn.melsavel.net.toolbox.BasicNetwork;

/**
 * 应用基类：记录屏幕信息，持有请求队列与本地消息管理器。
 */
public class App extends Application {

    private static App sInstance;
    private static RequestQueue sQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        MyDevice.sWidth = dm.widthPixels;
        MyDevice.sHeight = dm.heightPixels;
        MyDevice.sDensity = dm.density;
        MyDevice.sScaledDensity = dm.scaledDensity;

        // A Handler on the main Looper makes HandlerDelivery run every listener on the UI thread,
        // whichever worker finished the request.
        sQueue = new RequestQueue(new BasicNetwork(), new HandlerDelivery(new Handler(Looper.getMainLooper())));
    }

    public static RequestQueue getQueue() {
        return sQueue;
    }

    public static LocalBroadcastManager getMsgManager() {
        return LocalBroadcastManager.getInstance(sInstance);
    }

    /**
     * 发送本地广播
     */
    public static void sendMsg(Intent intent) {
        getMsgManager().sendBroadcast(intent);
    }
}
