/*
 * Shows the splash layout, stores a device identifier in MyDevice.IMEI and the saved user id in
 * User.id, then opens TabMainActivity after a 2-second delay. If READ_PHONE_STATE is not yet
 * granted, onCreate only requests it, and onRequestPermissionsResult carries out the same steps.
 * When permission is denied, ANDROID_ID becomes the identifier. With a saved user id, getData
 * first fetches the user's info and schedules the move only from its callback. The activity's
 * Handler delivers the delayed GO_MAIN message, and onDestroy removes any that are still pending.
 */
package com.belvitec.teachinginhome.ui.start;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.melsavel.bean.MyDevice;
import cn.melsavel.util.SPUtil;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.listener.RequestCallBack;
import com.belvitec.teachinginhome.ui.tab.TabMainActivity;

import java.util.Map;

import org.json.JSONObject;

public class StartActivity extends BaseActivity {
    /**
     * Receives the delayed GO_MAIN message; its handler starts the tab screen and then finishes
     * this one, so Back does not return to the splash.
     */
    private Handler mHandler;
    /**
     * Message code both sent with a delay and removed again in onDestroy.
     */
    private static final int GO_MAIN = 1000;
    private boolean isFirstIn = false;

    private static final String SHAREDPREFERENCES_NAME = "first_pref";
    /**
     * Request code that onRequestPermissionsResult matches to pick up the startup flow again.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;

    public StartActivity() {
 /*建立Handler对象，用来接收消息，来移行activity，使用主线程*/
        mHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case GO_MAIN:
                        startActivity(new Intent(StartActivity.this, TabMainActivity.class));
                        StartActivity.this.finish();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity);
        // When permission is already held the flow runs right here; otherwise it waits for the
        // permission callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // getDeviceId can return null, for example on devices without telephony, so ANDROID_ID
            // is used in its place.
            MyDevice.IMEI = telephonyManager.getDeviceId();
            if (MyDevice.IMEI == null) {
                MyDevice.IMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            User.id = SPUtil.getString("userId");
            // A null id means no login has been saved, so the info fetch is skipped and only the
            // 2-second wait remains; TabMainActivity then sends the user to login.
            if (User.id != null) {
                getData();
            } else {
                // 2秒后跳转到主界面
                mHandler.sendEmptyMessageDelayed(GO_MAIN, 2000);
            }
        } else {
            // The request is asynchronous and nothing is scheduled here; the flow resumes in
            // onRequestPermissionsResult with the same request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);//申请权限
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    MyDevice.IMEI = telephonyManager.getDeviceId();
                    if (MyDevice.IMEI == null) {
                        MyDevice.IMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                    User.id = SPUtil.getString("userId");
                    if (User.id != null) {
                        getData();
                    } else {
                        // 2秒后跳转到主界面
                        mHandler.sendEmptyMessageDelayed(GO_MAIN, 2000);
                    }
                } else {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
                    // 未授权时以ANDROID_ID作为设备号, 照常进入
                    MyDevice.IMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    User.id = SPUtil.getString("userId");
                    if (User.id != null) {
                        getData();
                    } else {
                        // 2秒后跳转到主界面
                        mHandler.sendEmptyMessageDelayed(GO_MAIN, 2000);
                    }
                }
                // Returning here keeps the matched request from also reaching the default branch.
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onDestroy() {
        // Drops a GO_MAIN still in the queue so it cannot open the tab screen after this activity
        // is gone.
        mHandler.removeMessages(GO_MAIN);
        super.onDestroy();
    }

    private void getData() {
        // Starts from the map that signParam builds for getUserInfo; uid and workerid come from
        // the same stored userId key.
        Map<String, String> parpam = signParam("getUserInfo");
        parpam.put("uid", SPUtil.getString("userId"));
        parpam.put("imei", MyDevice.IMEI);
        parpam.put("workerid", User.id);
        sendPost(" http://server.example/index.php/Home/index/index", getParams(parpam), new RequestCallBack() {
            @Override
            public void obj(JSONObject jObj) {
                // GO_MAIN is scheduled only when isStauts returns false; otherwise this callback
                // schedules nothing.
                if (!isStauts(jObj)) {
                    User.setData(jObj);
                    // 2秒后跳转到主界面
                    mHandler.sendEmptyMessageDelayed(GO_MAIN, 2000);
                }

            }
        });
    }
}
