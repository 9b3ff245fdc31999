/*
 * Shows the user's messages in a pull-to-refresh, swipe-to-delete list, loading them from the
 * server ten at a time. onRefresh, onLoadMore and each visible-again event set currentPage and
 * call getData. getData's response handler clears or extends allDatas and then creates or notifies
 * MessageAdapter. Tapping a row posts signMessage and, on its response, marks the row read and
 * opens MsgTextAct with the list and the tapped index. The swipe menu's delete posts delMessage
 * and then reloads from page one.
 */
package com.belvitec.teachinginhome.ui.msg;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.melsavel.App;
import cn.melsavel.bean.MyDevice;
import cn.melsavel.ui.pullview.OnFooterLoadListener;
import cn.melsavel.ui.pullview.OnHeaderRefreshListener;
import cn.melsavel.ui.pullview.PullToRefreshView;
import cn.melsavel.ui.sliding.SwipeMenu;
import cn.melsavel.ui.sliding.SwipeMenuCreator;
import cn.melsavel.ui.sliding.SwipeMenuItem;
import cn.melsavel.ui.sliding.SwipeMenuListView;
import cn.melsavel.ui.sliding.listener.OnMenuItemClickListener;
import cn.melsavel.util.ViewUtil;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseActivity;
import com.belvitec.teachinginhome.base.BaseFragment;
import com.belvitec.teachinginhome.bean.Action;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.listener.RequestCallBack;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;
import com.belvitec.teachinginhome.ui.msg.adapter.MessageAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends BaseFragment implements OnHeaderRefreshListener, OnFooterLoadListener, AdapterView.OnItemClickListener {
    /**
     * Created by the first page that reaches the parse path; later pages only notify it, and
     * onCreateView attaches it again to a new list view.
     */
    private MessageAdapter messageAdapter;
    private PullToRefreshView mPullRefreshView;
    private SwipeMenuListView sml_message_show;
    private boolean isVis;
    /**
     * Rows behind the list; paging, delete and mark-read all change this one list in place and
     * never assign a new one.
     */
    private List<Map<String, String>> allDatas = new ArrayList<>();
    /**
     * Field names passed with each message array to paseJson2List; um_id is the value that delete
     * and mark-read send back to the server.
     */
    ArrayList<String> keys = new ArrayList<>();
    /**
     * 1-based page number sent with each getMsgList request; callers set it before getData, and a
     * failed or empty load-more moves it back.
     */
    int currentPage = 1;
    private TextView tv_message_show;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_message, container, false);
        initView(v);
        // A view made again for this fragment shows the rows it already has.
        if (messageAdapter != null) {
            sml_message_show.setAdapter(messageAdapter);
        }
        setTitle(v, "消息中心");


        return v;
    }

    @Override
    public void initView(View v) {
        super.initView(v);
        mPullRefreshView = (PullToRefreshView) v.findViewById(R.id.mPullRefreshView);
        mPullRefreshView.setOnHeaderRefreshListener(this);
        mPullRefreshView.setOnFooterLoadListener(this);
        sml_message_show = (SwipeMenuListView) v.findViewById(R.id.sml_message_show);
        sml_message_show.setOnItemClickListener(this);


        keys.add("m_title");
        keys.add("m_comment");
        keys.add("m_link");
        keys.add("m_msgstatus");
        keys.add("m_time");
        keys.add("m_remark");
        keys.add("um_readstatus");
        keys.add("um_id");

        tv_message_show=(TextView) v.findViewById(R.id.tv_message_show);
    }
    /**
     * With isRefesh true, the returned page replaces allDatas and the header spinner ends; with
     * false, the page is appended and the footer spinner ends. The page number comes from
     * currentPage, which the caller must already have set.
     */
    private  void getData(final boolean isRefesh){
        Map mParpam = signParam("getMsgList");
        mParpam.put("uid", User.id);
        mParpam.put("page",currentPage);
        mParpam.put("imei", MyDevice.IMEI);
        mParpam.put("workerid", User.id);
        mParpam.put("imei", MyDevice.IMEI);
        mParpam.put("workerid", User.id);
        // Ten rows per page, so a refresh after a delete reloads only the first ten and drops any
        // later pages already shown.
        mParpam.put("count", 10);
        ((BaseActivity)getActivity()).sendPost(" http://server.example/index.php/Home/index/index",((BaseActivity)getActivity()).getParams(mParpam),"请稍候..", new RequestCallBack() {
            @Override
            public void obj(JSONObject jObj) {
                // When isStauts returns true, the parse block below is skipped, so the check just
                // below is the only place that ends the spinner.
                boolean stauts = ((BaseActivity)getActivity()).isStauts(jObj);
                // Any other response still ends the spinner, and a load-more gives its page back.
                if (stauts || jObj.optInt("status") != 1) {
                    if (isRefesh) {
                        mPullRefreshView.onHeaderRefreshFinish();
                    } else {
                        // From page 2, onLoadMore asks for page 3; a failed answer puts
                        // currentPage back to 2, so the next pull asks for page 3 again.
                        currentPage--;
                        mPullRefreshView.onFooterLoadFinish();
                    }
                }
                try {
                    if (!stauts) {
                        if (jObj.getInt("status") == 1) {
                            // data must hold both msgCount and message; if either is missing,
                            // JSONException is thrown and only logged.
                            JSONObject jData = jObj.getJSONObject("data");
                            //设置消息条数
                            User.msgNum=jData.getString("msgCount");
                            App.sendMsg(new Intent(Action.CHANGEMSG));
                            JSONArray jMsg = jData.getJSONArray("message");
                            if(jMsg.length()==0){
                                // Load-more past the last page: the page number is taken back, and
                                // the method returns before the list, adapter or swipe menu is
                                // touched.
                                if(!isRefesh){
                                    currentPage--;
                                    mPullRefreshView.onFooterLoadFinish();
                                    return;
                                }else{
                                    // The refresh branch below clears the list again and adds
                                    // nothing, so only the no-messages notice is visible.
                                    allDatas.clear();
                                    tv_message_show.setText("暂无任何消息");
                                    tv_message_show.setVisibility(View.VISIBLE);
                                }
                            }else {
                                tv_message_show.setVisibility(View.GONE);
                            }
                            // Refresh replaces the rows while load-more keeps them, so a second
                            // page of ten grows the list to twenty.
                            if (isRefesh) {
                                allDatas.clear();
                                mPullRefreshView.onHeaderRefreshFinish();
                            }
                            else
                                mPullRefreshView.onFooterLoadFinish();
                            List<Map<String, String>> datas=((BaseActivity)getActivity()).paseJson2List(keys,jMsg);
                            allDatas.addAll(datas);
                            if (messageAdapter == null) {
                                messageAdapter = new MessageAdapter(getActivity(), allDatas, R.layout.item_fragment_message_swip);
                                sml_message_show.setAdapter(messageAdapter);
                            } else {
                                messageAdapter.notifyDataSetChanged();
                            }
                            //设置滑动
                            SwipeMenuCreator creator = new SwipeMenuCreator() {
                                @Override
                                public void create(SwipeMenu swipeMenu) {
                                    SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                                            0x3F, 0x25)));
                                    deleteItem.setWidth(ViewUtil.scaleValue(250));
                                    deleteItem.setTitle("删除");
                                    deleteItem.setTitleSize(15);
                                    deleteItem.setTitleColor(Color.parseColor("#FFFFFF"));
                                    swipeMenu.addMenuItem(deleteItem);
                                }
                            };
                            sml_message_show.setMenuCreator(creator);
                            sml_message_show.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                                @Override
                                public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
                                    switch (index) {
                                        case 0:
                                            Map mPar=signParam("delMessage");
                                            // allDatas.get(position) is read when the menu item is
                                            // clicked, so position must still match the list currently
                                            // shown.
                                            mPar.put("umid",allDatas.get(position).get("um_id"));
                                            ((BaseActivity)getActivity()).sendPost(" http://server.example/index.php/Home/index/index",((BaseActivity)getActivity()).getParams(mPar), new RequestResultCallBack() {
                                                @Override
                                                public void onSuccess(JSONObject jObj) {
                                                    allDatas.remove(position);
                                                    messageAdapter.notifyDataSetChanged();
                                                    // After the local removal, the list reloads from
                                                    // page one, which also updates msgNum; rows from
                                                    // later pages are gone until loaded again.
                                                    currentPage=1;
                                                    getData(true);
                                                }

                                                @Override
                                                public void onError(JSONObject jObj) {
                                                    if(!((BaseActivity)getActivity()).isStauts(jObj)){

                                                    }
                                                }
                                            });
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    @Override
    public void onRefresh() {
        currentPage = 1;
        getData(true);
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request; getData takes it back if the load fails or
        // comes back empty.
        currentPage++;
        getData(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Tapping a row first tells the server, by its um_id, that this message is read.
        Map mPar = signParam("signMessage");
        mPar.put("umid", allDatas.get(position).get("um_id"));
        mPar.put("imei", MyDevice.IMEI);
        mPar.put("workerid",User.id);
        ((BaseActivity)getActivity()).sendPost(" http://server.example/index.php/Home/index/index",((BaseActivity)getActivity()).getParams(mPar), new RequestCallBack() {
            @Override
            public void obj(JSONObject jObj) {
                // The detail screen opens only when isStauts returns false; otherwise the tap has
                // no further effect.
                if(!((BaseActivity)getActivity()).isStauts(jObj)){
                    Intent imsg=new Intent(getActivity(),MsgTextAct.class);
                    Bundle bundle=new Bundle();
                    // The detail screen receives the tapped index as a string together with the
                    // whole allDatas list, not just one message.
                    bundle.putString("location", String.valueOf(position));
                    bundle.putSerializable("data", (Serializable) allDatas);
                    imsg.putExtras(bundle);
                    // Starts a page-one reload; getData's response clears allDatas and refills it
                    // from the server.
                    currentPage=1;
                    getData(true);
                    //刷新当前项
                    Map<String,String> itme=allDatas.get(position);
                    itme.put("um_readstatus","1");
                    allDatas.set(position,itme);
                    messageAdapter.notifyDataSetChanged();
                    openActivity(imsg);
                }
            }
        });
    }

    /**
     * Each time the fragment becomes visible while attached, the list reloads from page one. isVis
     * is set only here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getActivity() is null until the fragment is attached, and getData casts it to
        // BaseActivity, so loading waits until it is attached.
        if (isVisibleToUser && getActivity() != null) {
            currentPage=1;
            getData(true);
            isVis = true;
        }
    }
}
