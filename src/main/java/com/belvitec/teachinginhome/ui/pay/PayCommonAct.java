/*
 * Recharges the user's balance through one of two payment services. The "type" and "money" extras
 * give the title, the order text and the amount. Each button shows a loading dialog and posts a
 * signed "userRecharge" request: paytype 1 goes to PayUtil and paytype 2 builds a WeChat PayReq.
 * Alipay success is reported through PayUtil's onSuccess callback. WeChat success arrives later as
 * a WECHATTOPUP broadcast through App's message manager, registered in onCreate and unregistered
 * in onDestroy. Both paths add money to User.money.
 */
package com.belvitec.teachinginhome.ui.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import cn.melsavel.App;
import cn.melsavel.bean.MyDevice;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.alipay.PayUtil;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.Action;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestCallBack;
import com.belvitec.teachinginhome.wxapi.WxPayUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**充值
 */
public class PayCommonAct extends BaseBackActivity implements View.OnClickListener{
    /**
     * Both are kept as passed in the intent. money is also parsed as a float when it is added to
     * the balance.
     */
    private String money,strType;	//金额,类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_common);
        Bundle mBundle = getIntent().getExtras();
        strType=mBundle.getString("type");
        money=mBundle.getString("money");
        setTitle(strType);
        initView();

        /** 注册广播接收器 **/
        IntentFilter  filter = new IntentFilter();
        // The receiver is registered for the lifetime of this screen, so the WeChat success
        // broadcast can reach it after the payment app returns.
        filter.addAction(Action.WECHATTOPUP);
        msgReceiver = new MsgReceiver();
        App.getMsgManager().registerReceiver(msgReceiver, filter);

    }

    @Override
    public void initView() {
        super.initView();
        findView(R.id.tv_pay_common_ailpay).setOnClickListener(this);
        findView(R.id.tv_pay_common_wechat).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_pay_common_ailpay://支付宝
                // The loading dialog is dismissed inside the response handler once the server
                // status has been read.
                getDialog().showLoading("数据加载中...");
                getAilpayCode();
                break;
            case R.id.tv_pay_common_wechat://微信
                getDialog().showLoading("数据加载中...");
                getWeChatCode();
                break;
        }
    }

    /**
     * 取微信支付码
     */
    private void getWeChatCode() {
        // Takes the base map from signParam, then adds the same fields as the Alipay request
        // except paytype 2. uid and workerid both carry User.id.
        Map mPar = signParam("userRecharge");
        mPar.put("plat", 1);
        mPar.put("money",money);
        mPar.put("uid", User.id);
        mPar.put("imei", MyDevice.IMEI);
        mPar.put("workerid", User.id);
        mPar.put("paytype", 2);

        sendPost(" http://tutors.example/index.php/Home/index/index", getParams(mPar), new RequestCallBack() {
            @Override
            public void obj(JSONObject jObj) {
                // The response is handled only when isStauts returns false; status 1 means data
                // holds the payment request fields.
                if (!isStauts(jObj)) {
                    try {
                        if (jObj.getInt("status")==1) {
                            getDialog().dismiss();
                            JSONObject jData=jObj.getJSONObject("data");
                            // Each server field is copied into the matching PayReq field, for
                            // example appid to appId and package to packageValue. extData is a
                            // fixed string.
                            PayReq req = new PayReq();
                            req.appId			= jData.getString("appid");
                            req.partnerId		= jData.getString("partnerid");
                            req.prepayId		= jData.getString("prepayid");
                            req.nonceStr		= jData.getString("noncestr");
                            req.timeStamp		= jData.getString("timestamp");
                            req.packageValue	= jData.getString("package");
                            req.sign			= jData.getString("sign");
                            req.extData			= "app data";
                            // WxPayUtil receives the request. The payment result does not come
                            // back here but later, as the broadcast handled by MsgReceiver.
                            new WxPayUtil(PayCommonAct.this, req);

                        } else {
                            getDialog().dismiss();
                            MyToast.showError(jObj.getString("msg"));
                        }
                        } catch (JSONException e) {
                            // A missing key or a wrong type in the response is only logged.
                            e.printStackTrace();
                        }
                }
            }
        });
    }

    /**
     * 取支付宝码
     */
    private void getAilpayCode() {

        Map mPar = signParam("userRecharge");
        mPar.put("plat", 1);
        mPar.put("money",money);
        mPar.put("uid", User.id);
        mPar.put("imei", MyDevice.IMEI);
        mPar.put("workerid", User.id);
        // paytype 1 selects the Alipay route, and the response's data must carry ordernum and
        // return.
        mPar.put("paytype", 1);
        sendPost(" http://tutors.example/index.php/Home/index/index", getParams(mPar), new RequestCallBack() {
            @Override
            public void obj(JSONObject jObj) {
                if (!isStauts(jObj)) {
                    try {
                        if (jObj.getInt("status")==1) {
                            getDialog().dismiss();
                            JSONObject jData = jObj.getJSONObject("data");
                             // The anonymous PayUtil subclass is given the order number, a subject
                             // made of a fixed prefix plus the type, a body of type followed by
                             // money, the amount and the server's "return" value.
                             new PayUtil(PayCommonAct.this){
                                 @Override
                                 public void onSuccess() {
                                     //设定已有余额
                                     if (User.money != null && money != null) {
                                         try {
                                             // If either string is null or not a number, the
                                             // balance stays unchanged. For example, "10.5" plus
                                             // "20" becomes "30.5".
                                             User.money= String.valueOf(Float.valueOf(User.money)+Float.valueOf(money));
                                         } catch (NumberFormatException e) {
                                             e.printStackTrace();
                                         }
                                     }
                                     MyToast.showOk("支付成功");
                                 }
                             }.pay(jData.getString("ordernum")
                                    ,"师兄帮帮我--"+strType
                                    , strType+money
                                    , money
                                    ,jData.getString("return"));

                        } else {
                            getDialog().dismiss();
                            // Shows the server's msg text when status is not 1.
                            MyToast.showError(jObj.getString("msg"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /** 广播接收器 **/
    private MsgReceiver msgReceiver;
    class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the WeChat success action is handled: it adds money to the balance and closes
            // the screen.
            if(intent.getAction()==Action.WECHATTOPUP){//微信支付成功
                //设定已有余额
                User.money= ""+(Float.valueOf(User.money)+Float.valueOf(money));
                finish();
            }
        }
    }
    @Override
    protected void onDestroy() {
        /** 注销广播接收器 **/
        App.getMsgManager().unregisterReceiver(msgReceiver);
        // The receiver is unregistered before the base teardown, pairing with its registration in
        // onCreate.
        super.onDestroy();
    }
}
