/*
 * Shows the signed-in user's name and avatar and routes menu taps to other screens, most of them
 * gated by isLogin. Profile data lives in the static holders User, Student and Teacher, and
 * getData refreshes it through a "getUserInfo" post whenever User.id is set. A new avatar bitmap
 * arrives as an Action.MEFRAGMENTIMG broadcast. MsgReceiver passes it to sharehand as a message
 * with what 1, and sharehand uploads it and updates Student.headurl. Sharing first posts
 * "getShareData", then shares through ShareSDK, and ShareListener reports the outcome back through
 * the same handler with what left at 0.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.melsavel.App;
import cn.melsavel.bean.MyDevice;
import cn.melsavel.dialog.ClickListener;
import cn.melsavel.util.ImageUtil;
import cn.melsavel.util.SPUtil;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.SelectPicAct;
import com.belvitec.teachinginhome.base.BaseActivity;
import com.belvitec.teachinginhome.base.BaseFragment;
import com.belvitec.teachinginhome.bean.Action;
import com.belvitec.teachinginhome.bean.Student;
import com.belvitec.teachinginhome.bean.Teacher;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestCallBack;
import com.belvitec.teachinginhome.pop.SharePopupWindow;
import com.belvitec.teachinginhome.ui.home.WebAct;
import com.belvitec.teachinginhome.ui.login.LoginStartAct;
import com.belvitec.teachinginhome.util.UpData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息
 */

public class MeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Refreshed from Student.name in initView, onResume and setUserVisibleHint, or set to the
     * login prompt when no user id is held.
     */
    private TextView tv_me_name;
    /**
     * Avatar view; it also acts as the button that starts picking a new head image.
     */
    private ImageView riv_me_head;

    /**
     * A new popup is built on each share tap, so this field always holds the most recent one.
     */
    private SharePopupWindow mPopup;
    /**
     * Registered in initView and unregistered in onDestroyView; the two calls must stay paired.
     */
    private MsgReceiver msgReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_me, container, false);
        initView(v);
        setTitle(v, "个人信息");

        return v;
    }
    @Override
    public void initView(View v) {

        super.initView(v);

        ((Button)v.findViewById(R.id.btn_me_teacher)).setOnClickListener(this);
        tv_me_name = (TextView) v.findViewById(R.id.tv_me_name);
        // A null User.id means no one is signed in, so the label shows the login prompt instead of
        // a name.
        if (User.id != null) {
            tv_me_name.setText(Student.name);
        } else {
            tv_me_name.setText("点击登陆");
        }

        v.findViewById(R.id.btn_me_bought).setOnClickListener(this);
        v.findViewById(R.id.btn_me_balance).setOnClickListener(this);
        v.findViewById(R.id.btn_me_card).setOnClickListener(this);
        v.findViewById(R.id.btn_me_info).setOnClickListener(this);
        v.findViewById(R.id.btn_me_collect).setOnClickListener(this);
        v.findViewById(R.id.btn_me_update).setOnClickListener(this);
        v.findViewById(R.id.btn_me_about).setOnClickListener(this);
        v.findViewById(R.id.btn_me_exit).setOnClickListener(this);
        v.findViewById(R.id.btn_me_share).setOnClickListener(this);
        riv_me_head = (ImageView) v.findViewById(R.id.riv_me_head);
        riv_me_head.setOnClickListener(this);

        if (!Student.headurl.equals("")){

            if (Student.headurl.indexOf("http://") != -1) {
                ImageUtil.loadCircleImage(riv_me_head, Student.headurl);
            } else {
                ImageUtil.displayCircleImage(riv_me_head, Student.headurl);
            }
        }

        // The profile refresh request is only sent for a signed-in user.
        if (User.id != null) {
            getData();
        }

        //生成广播处理
        IntentFilter filter = new IntentFilter();
        filter.addAction(Action.MEFRAGMENTIMG);
        msgReceiver = new MsgReceiver();
        // Registered on the same App.getMsgManager() that onDestroyView unregisters from, so each
        // created view holds one receiver.
        App.getMsgManager().registerReceiver(msgReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.riv_me_head:
                if (((BaseActivity) getActivity()).isLogin()) {
                    intent = new Intent(getActivity(), SelectPicAct.class);
                    intent.putExtra("isSelectHead", true);
                    // Started from the activity, so its onActivityResult, not this fragment's,
                    // receives the result with request code 2.
                    getActivity().startActivityForResult(intent, 2);
                }
                break;
            case R.id.btn_me_teacher:
                if (((BaseActivity) getActivity()).isLogin()) {
                    // The reply status decides the path. Status 1 opens TeacherAct. Status 0 shows
                    // the message, stores three image fields and opens TeacherregisterAct. Status
                    // 2 only shows the message, status 3 opens TeacherregisterAct directly, and
                    // any other status shows the message.
                    Map<String,String>mPar=signParam("getTeaStatus");
                    mPar.put("uid",User.id);
                    mPar.put("workerid", User.id);
                    mPar.put("imei", MyDevice.IMEI);
                    ((BaseActivity) getActivity()).sendPost(" http://tutors.example/index.php/Home/index/index", ((BaseActivity) getActivity()).getParams(mPar), new RequestCallBack() {
                        @Override
                        public void obj(JSONObject jObj) {
                            // The reply is only inspected when isStauts returns false.
                            if (!((BaseActivity) getActivity()).isStauts(jObj)) {
                                try {
                                    if (jObj.getInt("status") == 1) {
                                        openActivity(TeacherAct.class);
                                    } else if (jObj.getInt("status") == 0) {
                                        MyToast.showError(jObj.getString("msg"));
                                        // Kept in Teacher's static fields, so the values outlive
                                        // this callback and stay readable from other screens.
                                        JSONObject jData=jObj.getJSONObject("data");
                                        Teacher.cardimg=jData.getString("te_cardimg");
                                        Teacher.teachimg=jData.getString("te_teaimg");
                                        Teacher.edcimg=jData.getString("te_edcimg");
                                        openActivity(TeacherregisterAct.class);
                                    } else if (jObj.getInt("status") == 2) {
                                        MyToast.showError(jObj.getString("msg"));
                                    }else if (jObj.getInt("status") == 3) {
                                        openActivity(TeacherregisterAct.class);
                                    }else{
                                        MyToast.showError(jObj.getString("msg"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                }
                break;
            case R.id.btn_me_bought:
                if (((BaseActivity) getActivity()).isLogin()) {
                    openActivity(BoughtCourseAct.class);
                }
                break;
            case R.id.btn_me_balance:
                if (((BaseActivity) getActivity()).isLogin()) {
                    openActivity(MeWalletAct.class);
                }
                break;
            case R.id.btn_me_card:
                if (((BaseActivity) getActivity()).isLogin()) {
                    openActivity(BankAct.class);
                }
                break;
            case R.id.btn_me_info:
                if (((BaseActivity) getActivity()).isLogin()) {
                    openActivity(StudentInfoAct.class);
                }
                break;
            case R.id.btn_me_collect:
                if (((BaseActivity) getActivity()).isLogin()) {
                    openActivity(MyCollectAct.class);
                }
                break;
            case R.id.btn_me_update:
                ((BaseActivity) getActivity()).getDialog().showLoading("加载中");
                // With the automatic popup turned off, the listener below decides whether
                // showUpdateDialog is called.
                UmengUpdateAgent.setUpdateAutoPopup(false);
                UmengUpdateAgent.setUpdateCheckConfig(false);
                // The listener must be set before update() starts the check, or the result would
                // not reach it.
                UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                    @Override
                    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                        ((BaseActivity) getActivity()).getDialog().dismiss();
                        // Status values other than 0 to 3 only dismiss the dialog.
                        switch (updateStatus) {
                            case 0: // has update
                                UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);
                                break;
                            case 1: // has no update
                                MyToast.showOk("已是最新版本");
                                break;
                            case 2: // none wifi
                                MyToast.showError("没有wifi连接， 只在wifi下更新");
                                break;
                            case 3: // time out
                                MyToast.showError("超时");
                                break;
                        }
                    }});
                UmengUpdateAgent.update(getActivity());
                break;
            case R.id.btn_me_about:
                intent = new Intent(getActivity(), WebAct.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", "关于我们");
                // WebAct receives the page address under the "content" key and the heading under
                // "title".
                bundle.putString("content", " http://tutors.example/index.php/Home/Web/about");
                intent.putExtras(bundle);
                openActivity(intent);
                break;
            case R.id.btn_me_share:
                mPopup = new SharePopupWindow(getActivity(), popItemClick);
                // Anchored to the activity's view with id scale, at the bottom centre with no
                // offset.
                mPopup.showAtLocation((View) getActivity().findViewById(R.id.scale),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.btn_me_exit:
                // Logging out is offered only to a signed-in user; otherwise a cancel-only dialog
                // is shown.
                if (User.id != null) {
                    ((BaseActivity) getActivity()).getDialog().showCancleAndSure("提示", "是否退出登录？", "就不", "好的").setOnClickView(R.id.btn_sure, new ClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing stored preferences and nulling User.id makes every User.id
                            // check in this class treat the user as signed out.
                            SPUtil.clear();
                            User.id = null;
                            openActivity(LoginStartAct.class);
                        }
                    });
                } else {
                    ((BaseActivity) getActivity()).getDialog().showCancle("都没登，少年不要退");
                }
                break;
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && tv_me_name != null){
            if (User.id != null) {
                tv_me_name.setText(Student.name);
                getData();
            }else {
                tv_me_name.setText("点击登陆");
                riv_me_head.setImageResource(R.mipmap.student_image);
            }
        }
    }
    private void getData() {
        // uid comes from the stored "userId" preference, while workerid comes from the in-memory
        // User.id.
        Map<String, String> parpam = signParam("getUserInfo");
        parpam.put("imei", MyDevice.IMEI);
        parpam.put("workerid", User.id);
        parpam.put("uid", SPUtil.getString("userId"));
        ((BaseActivity) getActivity()).sendPost(" http://tutors.example/index.php/Home/index/index", ((BaseActivity) getActivity()).getParams(parpam), new RequestCallBack() {
            @Override
            public void obj(JSONObject jObj) {
                if (!((BaseActivity) getActivity()).isStauts(jObj)) {
                    // User.setData stores the reply. The label is not updated here; it shows the
                    // new values the next time onResume or setUserVisibleHint runs.
                    User.setData(jObj);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in initView, so broadcasts stop reaching a destroyed view.
        App.getMsgManager().unregisterReceiver(msgReceiver);
    }

    @Override
    public void onResume() {
        // Unlike initView, this resets the avatar to the placeholder when headurl is empty, so a
        // logout clears the old image on return.
        super.onResume();

        if (User.id != null) {
            tv_me_name.setText(Student.name);
        }else {
            tv_me_name.setText("点击登陆");
            riv_me_head.setImageResource(R.mipmap.student_image);
        }

        if (!Student.headurl.equals("")){

            if (Student.headurl.indexOf("http://") != -1) {
                ImageUtil.loadCircleImage(riv_me_head, Student.headurl);
            } else {
                ImageUtil.displayCircleImage(riv_me_head, Student.headurl);
            }
        }else {
            riv_me_head.setImageResource(R.mipmap.student_image);
        }
    }

    class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The parcelable "data" extra is wrapped in a message with what 1 so the upload runs
            // in sharehand.
            if (intent.getAction() == Action.MEFRAGMENTIMG){
                Message msg=Message.obtain();
                msg.what=1;
                msg.obj = intent.getParcelableExtra("data");
                sharehand.sendMessage(msg);
            }
        }
    }
    /**
     * Both platform branches post "getShareData" and, on status 1, share the returned title,
     * content and link with the app icon bitmap. Any other status shows the server message.
     * Tapping any other view sends nothing.
     */
    private View.OnClickListener popItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShareSDK.initSDK(getActivity());
            // Decoded before the request and declared final so both response callbacks can attach
            // it as image data.
            final Bitmap bitmap= BitmapFactory.decodeResource(getResources(), R.mipmap.iconder);
            Map<String,String>mPar=signParam("getShareData");
            switch (v.getId()) {
                case R.id.ll_wechat:
                    ((BaseActivity) getActivity()).sendPost(" http://tutors.example/index.php/Home/index/index", ((BaseActivity) getActivity()).getParams(mPar), new RequestCallBack() {
                        @Override
                        public void obj(JSONObject jObj) {
                            try {
                                if (jObj.getInt("status") == 1){
                                    JSONObject jData=jObj.getJSONObject("data");
                                    Wechat.ShareParams sp = new Wechat.ShareParams();
                                    sp.setTitle(jData.getString("title"));
                                    sp.setText(jData.getString("content"));
                                    sp.setShareType(4);
                                    sp.setUrl(jData.getString("link"));
                                    sp.setImageData(bitmap);
                                    Platform wechat = ShareSDK.getPlatform(getActivity(), Wechat.NAME);
                                    wechat.setPlatformActionListener(ShareListener);
                                    wechat.share(sp);
                                }else {
                                    MyToast.showError(jObj.getString("msg"));
                                }
                            } catch (JSONException e) {
                                // A reply without the expected keys is printed and no share is
                                // attempted.
                                e.printStackTrace();
                            }
                        }
                    });
                    break;

                case R.id.ll_wechatpan:
                    ((BaseActivity) getActivity()).sendPost(" http://tutors.example/index.php/Home/index/index", ((BaseActivity) getActivity()).getParams(mPar), new RequestCallBack() {
                        @Override
                        public void obj(JSONObject jObj) {
                            try {
                                if (jObj.getInt("status") == 1){
                                    JSONObject jData=jObj.getJSONObject("data");
                                    WechatMoments.ShareParams sps = new WechatMoments.ShareParams();
                                    sps.setTitle(jData.getString("title"));
                                    sps.setText(jData.getString("content"));
                                    sps.setShareType(4);
                                    sps.setUrl(jData.getString("link"));
                                    sps.setImageData(bitmap);
                                    Platform wechatMoments = ShareSDK.getPlatform(getActivity(), WechatMoments.NAME);
                                    wechatMoments.setPlatformActionListener(ShareListener);
                                    wechatMoments.share(sps);
                                }else {
                                    MyToast.showError(jObj.getString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
            }
        }
    };
    /**
     * Each message sent from here leaves what at 0, so sharehand treats it as a share result
     * rather than an avatar upload.
     */
    private PlatformActionListener ShareListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
            // 分享成功的回调
            System.out.println("onComplete........");

            Message msg=Message.obtain();
            // The "yes" marker is what handleMessage compares against to show the success toast.
            msg.obj="yes";
            sharehand.sendMessage(msg);
        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            // 分享失败的回调
            System.out.println("授权失败..........");
            Message msg=Message.obtain();
            // The throwable's text is never "yes", so the handler shows the failure toast for
            // every error.
            msg.obj=throwable;
            sharehand.sendMessage(msg);

            System.out.println(throwable);
        }
        @Override
        public void onCancel(Platform platform, int action) {
        }
    };
    /**
     * Created without a Looper argument, so it runs messages on the thread that built the
     * fragment, which lets the share callbacks and the receiver touch views safely.
     */
    private Handler sharehand = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only MsgReceiver sets what to 1; every other message is read as a share outcome.
            if (msg.what == 1){
                Map<String, String>map = signParam("altStudentHead");
                map.put("uid",User.id);
                map.put("imei", MyDevice.IMEI);
                map.put("workerid",User.id);

                List<Bitmap>bitmaps=new ArrayList<>();
                // The cast assumes the broadcast's "data" extra was a Bitmap; the list holds that
                // one image for the upload.
                bitmaps.add((Bitmap)msg.obj);
                ((BaseActivity) getActivity()).getDialog().showLoading("");
                UpData.postBitmap(getActivity()," http://tutors.example/index.php/Home/index/index", ((BaseActivity) getActivity()).getParams(map), bitmaps, new UpData.UploadListener() {
                    @Override
                    public void onSuccess(String object) {
                        try {
                            JSONObject jobj=new JSONObject(object);
                            if (!((BaseActivity) getActivity()).isStauts(jobj)) {
                                if (jobj.getInt("status") == 1) {
                                    ((BaseActivity) getActivity()).getDialog().dismiss();
                                    MyToast.showOk(jobj.getString("msg"));
                                    Student.headurl = " http://tutors.example" + jobj.getString("data");
                                    ImageUtil.loadCircleImage(riv_me_head, Student.headurl);
                                }else{
                                    ((BaseActivity) getActivity()).getDialog().dismiss();
                                    MyToast.showError(jobj.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            ((BaseActivity) getActivity()).getDialog().dismiss();
                            e.printStackTrace();
                        }
                    }
                });
            }else {
                // obj is either "yes" from onComplete or the Throwable from onError; toString
                // turns both into a string for the comparison.
                String isShare=msg.obj.toString();
                if("yes".equals(isShare)){
                    MyToast.showOk("分享成功");
                }else{
                    MyToast.showError("授权失败");
                }
            }
        }
    };
}
