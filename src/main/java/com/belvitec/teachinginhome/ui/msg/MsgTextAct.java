/*
 * Shows one message picked out of a list that arrives in the launching intent. The list comes in
 * the "data" extra and its index comes as a string in "location". onCreate selects that map and
 * sets the title from m_msgstatus. It then calls initView, which adds a back button to the page
 * header. initView shows the message either as plain text fields (status "0") or as a web page
 * loaded from m_link (status "1"). The header button and the hardware back key both set result 1
 * and finish, so the caller sees the same result either way.
 */
package com.belvitec.teachinginhome.ui.msg;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsavel.util.SystemUtil;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseActivity;
import com.belvitec.teachinginhome.util.DateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息详情
 */
public class MsgTextAct extends BaseActivity{

    /**
     * Holds the fields of the selected message. onCreate replaces it before initView reads it.
     */
    private Map<String, String> mMsgData = new HashMap<>();
    /**
     * The index of the message in the passed list, kept as the string received. For example, "2"
     * parses to 2 and selects the third map.
     */
    private String location="";
    private WebView wv_msg_web;

    public RelativeLayout pageHead;
    public ImageButton btn_back;
    /**
     * When zero, the default back arrow image is used; any other value is used as the image
     * resource for the back button.
     */
    public int backImageResId=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_text);
        Bundle mBundle = getIntent().getExtras();
        location=mBundle.getString("location");
        // The "data" extra must be a list of string maps and "location" must be a valid index, or
        // this line throws. The chosen map must contain m_msgstatus. Any status other than "0" or
        // "1" leaves the title unset here and shows neither view in initView.
        mMsgData = ((List<Map<String, String>>) mBundle.getSerializable("data")).get(Integer.parseInt(location));
        //类型为0的是消息，类型为1的是活动
        if(mMsgData.get("m_msgstatus").equals("0")){
            setTitle("消息详情");
        }else if(mMsgData.get("m_msgstatus").equals("1")){
            setTitle("活动详情");
        }
        // initView must run after mMsgData is assigned, because it branches on the message status.
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        pageHead = (RelativeLayout) findView(R.id.rl_page_head);
        if (pageHead != null) {
            // The back button is built in code and added only when the layout provides
            // rl_page_head.
            btn_back = new ImageButton(this);
            btn_back.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // addView below attaches the button with these params.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            btn_back.setPadding(30,0,30,0);
            // A null background leaves only the arrow image visible, without the default button
            // frame.
            btn_back.setBackgroundDrawable(null);
            if (backImageResId == 0) {
                btn_back.setImageResource(R.mipmap.arrow_back);
            } else {
                btn_back.setImageResource(backImageResId);
            }
            pageHead.addView(btn_back, params);

            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the soft keyboard before the screen closes.
                    SystemUtil.hideSoftInput(MsgTextAct.this,v);
                    // Result code 1 matches the one returned by the hardware back key in
                    // onKeyDown.
                    setResult(1);
                    finish();
                }
            });
        }
        wv_msg_web = (WebView) findViewById(R.id.wv_msg_web);
        if(mMsgData.get("m_msgstatus").equals("0")){

            // Status "0" is a plain message, so the web view is hidden and the title, formatted
            // time and m_comment text are shown.
            wv_msg_web.setVisibility(View.GONE);
            TextView tv_msg_text_title = (TextView) findView(R.id.tv_msg_text_title);
            tv_msg_text_title.setText(mMsgData.get("m_title"));
            TextView tv_msg_text_time = (TextView) findView(R.id.tv_msg_text_time);
            tv_msg_text_time.setText(DateUtil.times(mMsgData.get("m_time")));
            TextView tv_msg_text_context = (TextView) findView(R.id.tv_msg_text_context);
            tv_msg_text_context.setText(mMsgData.get("m_comment"));

        }else if(mMsgData.get("m_msgstatus").equals("1")){

            // Status "1" is an activity page. It loads m_link with JavaScript on and prefers
            // cached content over the network.
            wv_msg_web.setVisibility(View.VISIBLE);
            WebSettings webSettings = wv_msg_web.getSettings();
            webSettings.setJavaScriptEnabled(true);
            wv_msg_web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            wv_msg_web.loadUrl(mMsgData.get("m_link"));
            // Loading the url in the same view and returning true keeps followed links inside this
            // WebView.
            wv_msg_web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Only the back key is consumed here; for any other key the method returns false, so
        // default handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(1);
            finish();
        } else {
            ret = false;
        }
        return ret;
    }
}
