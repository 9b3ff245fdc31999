/*
 * Hosts the main screen, which has four tabs: home, teacher list, messages and "me". They sit in a
 * TabBottomView whose swipe paging is turned off. onCreate runs an update check and reloads
 * User.id. When no user id is stored, it opens LoginStartAct on top, then builds the tabs all the
 * same. An unread badge reflects User.msgNum at startup and again on every CHANGEMSG broadcast.
 * The receiver for it is registered in initView and unregistered in onDestroy. A bitmap returned
 * for request code 2 is passed on as an MEFRAGMENTIMG broadcast.
 */
package com.belvitec.teachinginhome.ui.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsavel.App;
import cn.melsavel.bean.MyDevice;
import cn.melsavel.ui.sliding.TabBottomView;
import cn.melsavel.util.SPUtil;
import cn.melsavel.util.ViewUtil;

import com.umeng.update.UmengUpdateAgent;
import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseActivity;
import com.belvitec.teachinginhome.bean.Action;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.ui.home.HomeFragment;
import com.belvitec.teachinginhome.ui.login.LoginStartAct;
import com.belvitec.teachinginhome.ui.me.MeFragment;
import com.belvitec.teachinginhome.ui.msg.MessageFragment;
import com.belvitec.teachinginhome.ui.teacher.TeacherListIndexFragment;

import java.util.ArrayList;
import java.util.List;

public class TabMainActivity extends BaseActivity {

    public TabBottomView tbv_main;
    private TextView tv_main_num;
    /**
     * Kept in a field, unlike the other three fragments, so it can be reached after initView
     * returns.
     */
    public TeacherListIndexFragment teacherFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_mian);
        UmengUpdateAgent.update(this);
        UmengUpdateAgent.setUpdateCheckConfig(false);
        User.id = SPUtil.getString("userId");
        // The login screen is opened without finishing this activity, so the tabs are still built
        // below it and shown when login closes.
        if (null == User.id) {
            //跳转至登录界面
            startActivity(new Intent(this, LoginStartAct.class));
        }
        initView();
    }

    @Override
    public void initView() {
        tv_main_num = (TextView) findViewById(R.id.tv_main_num);
        RelativeLayout.LayoutParams layoutParamsHome = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsHome.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParamsHome.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The right margin is a quarter of the screen width plus a scaled 60; with sWidth 1080
        // that is 270 plus scaleValue(60). The badge therefore sits to the left of the last
        // quarter of the screen, raised by a scaled 110.
        layoutParamsHome.setMargins(0, 0, MyDevice.sWidth / 4 + ViewUtil.scaleValue(60), ViewUtil.scaleValue(110));
        tv_main_num.setLayoutParams(layoutParamsHome);

        // User.msgNum must hold a numeric string, or parseInt throws NumberFormatException; zero
        // or a negative count hides the badge.
        if (Integer.parseInt(User.msgNum) > 0) {
            tv_main_num.setVisibility(View.VISIBLE);
            tv_main_num.setText(User.msgNum);
        } else {
            tv_main_num.setVisibility(View.GONE);
        }
        tbv_main = (TabBottomView) findViewById(R.id.tbv_main);
        // A limit of 4 covers the three pages that are not selected, so no tab fragment is torn
        // down and recreated while switching.
        tbv_main.getViewPager().setOffscreenPageLimit(4);
        // Pages change only by tapping a tab, never by swiping.
        tbv_main.setSlidingEnabled(false);
        // The fragments, tabTexts and drawable lists run in parallel: tab i uses text i, drawable
        // 2i when unselected and drawable 2i+1 when selected, so the three must be reordered
        // together.
        List<Fragment> fragments = new ArrayList<>();
        HomeFragment homeFragment = new HomeFragment();
        MeFragment meFragment = new MeFragment();
        MessageFragment messageFragment = new MessageFragment();
        teacherFragment = new TeacherListIndexFragment();
        fragments.add(homeFragment);
        fragments.add(teacherFragment);
        fragments.add(messageFragment);
        fragments.add(meFragment);
        List<String> tabTexts = new ArrayList<>();
        tabTexts.add("首页");
        tabTexts.add("名师");
        tabTexts.add("消息");
        tabTexts.add("我");
        tbv_main.setTabTextSize(40);
        tbv_main.setTabTextColor(R.color.gray);
        tbv_main.setTabSelectColor(Color.rgb(69, 196, 187));
        tbv_main.setTabBackgroundResource(R.mipmap.tab_bg);
        tbv_main.setTabSelectBackgroundResource(R.mipmap.tab_bg);
        ArrayList<Drawable> drawable = new ArrayList<Drawable>();
        drawable.add(getResources().getDrawable(R.mipmap.teachinginhome_main));//默认未选择图片
        drawable.add(getResources().getDrawable(R.mipmap.teachinginhome_main_true));//默认选择时的图片
        drawable.add(getResources().getDrawable(R.mipmap.tab_teacher_unselect));//默认未选择图片
        drawable.add(getResources().getDrawable(R.mipmap.tab_teacher_select));//默认选择时的图片
        drawable.add(getResources().getDrawable(R.mipmap.teachinginhome_message));//默认未选择图片
        drawable.add(getResources().getDrawable(R.mipmap.teachinginhome_message_true));//默认选择时的图片
        drawable.add(getResources().getDrawable(R.mipmap.teachinginhome_me));//默认未选择图片
        drawable.add(getResources().getDrawable(R.mipmap.teachinginhome_me_true));//默认选择时的图片
        tbv_main.setTabCompoundDrawablesBounds(0, 0, 90, 80);//可将你设置的图片大小作为参数传进去
        tbv_main.addItemViews(tabTexts, fragments, drawable);
        tbv_main.setTabPadding(10, 15, 10, 10);
        tbv_main.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(Action.CHANGEMSG);
        msgReceiver = new MsgReceiver();
        // Registers with App's message manager, the same one onDestroy unregisters from, so
        // CHANGEMSG from other screens refreshes the badge.
        App.getMsgManager().registerReceiver(msgReceiver, filter);
    }

    private MsgReceiver msgReceiver;

    /**
     * Reads only User.msgNum, not the intent's extras, so a sender must update User.msgNum before
     * broadcasting CHANGEMSG.
     */
    class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == Action.CHANGEMSG) {
                if (Integer.parseInt(User.msgNum) > 0) {
                    tv_main_num.setVisibility(View.VISIBLE);
                    tv_main_num.setText(User.msgNum);
                } else {
                    tv_main_num.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 2 with RESULT_OK; the picture is expected as the Parcelable
        // extra "data".
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                Bitmap bitmap = data.getParcelableExtra("data");
                if (bitmap == null) {
                    getDialog().showCancle("无法获取该图片");
                } else {
                    Intent intent = new Intent(Action.MEFRAGMENTIMG);
                    intent.putExtra("data", bitmap);
                    // The bitmap is rebroadcast under MEFRAGMENTIMG for a receiver elsewhere; this
                    // activity does nothing further with it.
                    App.sendMsg(intent);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView so the receiver does not outlive the activity.
        App.getMsgManager().unregisterReceiver(msgReceiver);
    }
}
