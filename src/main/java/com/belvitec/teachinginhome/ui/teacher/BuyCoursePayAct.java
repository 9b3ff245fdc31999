/*
 * Payment screen for buying a course. It reads the amount, course, teacher, number and way from
 * the launching intent, shows the amount and offers Alipay and WeChat buttons. Either button shows
 * a loading dialog and posts a userBuyCourse request; the two requests differ only in paytype, 1
 * for Alipay and 2 for WeChat. A response with status 1 passes its data to PayUtil or WxPayUtil,
 * and any other status shows the server's msg as an error. The WeChat path finishes right after
 * launching payment, while the Alipay path finishes only in onSuccess.
 */
package com.belvitec.teachinginhome.ui.teacher;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.alipay.PayUtil;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.Student;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestCallBack;
import com.belvitec.teachinginhome.wxapi.WxPayUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyCoursePayAct extends BaseBackActivity implements View.OnClickListener {

    private String money;
    private TextView tv_buy_course_pay;
    private String courseId;
    private String num;
    private String teacherId;
    private String way;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_course_pay);
        setTitle("支付");
        // The launching screen must pass extras; money, tcid, teid, num and way are all read as
        // Strings.
        Bundle bundle = getIntent().getExtras();
        money = bundle.getString("money");
        courseId = bundle.getString("tcid");
        teacherId = bundle.getString("teid");
        num = bundle.getString("num");
        way = bundle.getString("way");
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        tv_buy_course_pay = (TextView) findViewById(R.id.tv_buy_course_pay);
        tv_buy_course_pay.setText("需要支付的金额：" + money + "元");
        findView(R.id.tv_pay_common_ailpay).setOnClickListener(this);
        findView(R.id.tv_pay_common_wechat).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_pay_common_ailpay) {
            getDialog().showLoading("数据加载中...");
            getAilpayCode();
        } else if (v.getId() == R.id.tv_pay_common_wechat) {
            getDialog().showLoading("数据加载中...");
            getWeChatCode();
        }
    }

    private void getWeChatCode() {
        // A raw Map, so string ids and integer flags such as plat and paytype can share it.
        Map mPar = signParam("userBuyCourse");
        mPar.put("tcid", courseId);
        mPar.put("teid", teacherId);
        mPar.put("stid", Student.id);
        mPar.put("number", num);
        mPar.put("way", way);
        mPar.put("plat", 1);
        // paytype 2 selects WeChat; the Alipay request is the same except for paytype 1.
        mPar.put("paytype", 2);
        mPar.put("imei", MyDevice.IMEI);
        mPar.put("workerid", User.id);
        sendPost(" http://server.example/index.php/Home/index/index", getParams(mPar), new RequestCallBack() {
            @Override
            public void obj(JSONObject jObj) {
                if (!isStauts(jObj)) {
                    try {
                        // Status 1 means the server returned payment parameters in data.
                        if (jObj.getInt("status") == 1) {
                            //获取成功：直接支付
                            getDialog().dismiss();
                            // Each data key maps to one PayReq field; a missing key makes
                            // getString throw JSONException, which is only printed below.
                            JSONObject jData = jObj.getJSONObject("data");
                            PayReq req = new PayReq();
                            req.appId = jData.getString("appid");
                            req.partnerId = jData.getString("partnerid");
                            req.prepayId = jData.getString("prepayid");
                            req.nonceStr = jData.getString("noncestr");
                            req.timeStamp = jData.getString("timestamp");
                            req.packageValue = jData.getString("package");
                            req.sign = jData.getString("sign");
                            req.extData = "app data"; // optional
                            //发起支付的活动
                            new WxPayUtil(BuyCoursePayAct.this, req);
                            // Finishes as soon as the WeChat payment is launched, so no payment
                            // result comes back to this screen.
                            finish();
                        } else {
                            getDialog().dismiss();
                            MyToast.showError(jObj.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getAilpayCode() {
        Map mPar = signParam("userBuyCourse");
        mPar.put("tcid", courseId);
        mPar.put("teid", teacherId);
        mPar.put("stid", Student.id);
        mPar.put("number", num);
        mPar.put("way", way);
        mPar.put("plat", 1);
        mPar.put("paytype", 1);
        mPar.put("imei", MyDevice.IMEI);
        mPar.put("workerid", User.id);
        sendPost(" http://server.example/index.php/Home/index/index", getParams(mPar), new RequestCallBack() {
            @Override
            public void obj(JSONObject jObj) {
                if (!isStauts(jObj)) {
                    try {
                        // Dismissed before the status check, so the dialog closes on both
                        // branches; the WeChat path dismisses inside each branch instead.
                        getDialog().dismiss();
                        if (jObj.getInt("status") == 1) {
                            //获取成功,发起支付
                            JSONObject object = jObj.getJSONObject("data");
                            // An anonymous PayUtil whose onSuccess reports success and closes the
                            // screen; with no other override here, failure leaves the screen open.
                            new PayUtil(BuyCoursePayAct.this) {
                                @Override
                                public void onSuccess() {
                                    MyToast.showOk("支付成功");
                                    finish();
                                }
                            }.pay(object.getString("ordernum"), "师兄帮帮我--支付", "支付" + money, money, object.getString("return"));

                        } else {
                            MyToast.showError(jObj.getString("msg"));
                        }
                    } catch (JSONException e) {
                        // A malformed response is only logged; the loading dialog has already been
                        // dismissed above.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
