/*
 * Shows the home screen: a cycling banner of slides and a paged list of teacher rows, both filled
 * from one POST request. getData sends the current page with count 15; the reply's slide array
 * rebuilds the banner, and its teacher array is parsed with the keys list into maps that replace
 * (page 1) or extend (later pages) allDatas, which the adapter displays. Pull-to-refresh resets to
 * page 1, reaching the list footer advances the page, and tapping a row opens that teacher's
 * detail screen with its te_id.
 */
package com.belvitec.teachinginhome.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.melsavel.ui.pullview.LoadMoreListView;
import cn.melsavel.ui.pullview.OnFooterLoadListener;
import cn.melsavel.ui.pullview.OnHeaderRefreshListener;
import cn.melsavel.ui.pullview.PullToRefreshLayout;
import cn.melsavel.ui.sliding.ADInfo;
import cn.melsavel.ui.sliding.ImageCycleView;
import cn.melsavel.ui.sliding.ImageCycleViewListener;
import cn.melsavel.util.ImageUtil;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseActivity;
import com.belvitec.teachinginhome.base.BaseFragment;
import com.belvitec.teachinginhome.listener.RequestCallBack;
import com.belvitec.teachinginhome.ui.home.adapter.HomeAdatper;
import com.belvitec.teachinginhome.ui.tab.TabMainActivity;
import com.belvitec.teachinginhome.ui.teacher.TeacherDetaitAct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, OnHeaderRefreshListener, OnFooterLoadListener, AdapterView.OnItemClickListener {
    ImageCycleView icv_ad;
    private LoadMoreListView lm_list;
    /**
     * Created on the first non-empty reply and kept while the fragment lives, so onCreateView can
     * put it on a rebuilt list.
     */
    private HomeAdatper adapter;

    PullToRefreshLayout ptv_layout;
    /**
     * Rows from every loaded page; getData changes it in place and then notifies the adapter that
     * was built over it.
     */
    private List<Map<String, String>> allDatas = new ArrayList<>();
    /**
     * Page asked for by getData; 1 makes the reply replace the rows, higher values append to them.
     */
    int currentPage = 1;
    /**
     * The two dot drawables handed to the banner through setDotsResource.
     */
    int[] dots = new int[]{R.mipmap.dot_selected1, R.mipmap.dot_unselected1};
    /**
     * Field names copied from each teacher object into a row map by paseJson2List; onItemClick
     * later reads te_id from those maps.
     */
    ArrayList<String> keys = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_fragment_index, container, false);
        // A view made again for this fragment starts from page 1 and shows the rows it already has.
        currentPage = 1;
        initView(v);
        // On a rebuilt view the adapter from an earlier load goes on the new list at once; the
        // getData call inside initView then refreshes it.
        if (adapter != null) {
            lm_list.setAdapter(adapter);
        }
        setTitle(v, "首页");
        return v;
    }

    @Override
    public void initView(View v) {
        super.initView(v);
        icv_ad = (ImageCycleView) v.findViewById(R.id.icv_ad);
        lm_list = (LoadMoreListView) v.findViewById(R.id.lm_list);
        lm_list.setFooterBackgroundColor(getResources().getColor(R.color.white));
        ptv_layout = (PullToRefreshLayout) v.findViewById(R.id.ptv_layout);
        ptv_layout.setHeaderBackgroundColor(getResources().getColor(R.color.white));
        ptv_layout.setOnRefreshListener(this);
        v.findViewById(R.id.tv_highSchool).setOnClickListener(this);
        v.findViewById(R.id.tv_primarySchool).setOnClickListener(this);
        v.findViewById(R.id.tv_middleSchool).setOnClickListener(this);
        lm_list.setOnLoadListener(this);
        lm_list.setOnItemClickListener(this);
        // keys is filled before getData runs because the reply is parsed with it.
        keys.add("te_id");
        keys.add("itmename");
        keys.add("te_headurl");
        keys.add("te_school");
        keys.add("te_phone");
        keys.add("tc_price");
        keys.add("te_name");
        keys.add("te_unlinestatus");
        keys.add("tc_title");

        getData();
    }


    private void getData() {
        // Parameters come from signParam with getSlide plus count 15 and the current page; for
        // example, onLoadMore after page 1 asks for page 2, whose rows are appended.
        Map param = signParam("getSlide");
        param.put("count", 15);
        param.put("page", currentPage);
        ((BaseActivity) getActivity()).sendPost(" http://tutors.example/index.php/Home/index/index", ((BaseActivity) getActivity()).getParams(param), new RequestCallBack() {
            @Override
            public void obj(JSONObject jObj) {
                // Parsing runs only when isStauts returns false for this reply; otherwise only the
                // refresh header is closed.
                if (!((BaseActivity) getActivity()).isStauts(jObj)) {
                    try {
                        JSONObject jData = jObj.getJSONObject("data");
                        // The slide array is optional; without it the banner keeps its current
                        // images.
                        if (jData.has("slide")) {
                            JSONArray jSlides = jData.getJSONArray("slide");
                            ArrayList<ADInfo> infos = new ArrayList<>();
                            for (int i = 0; i < jSlides.length(); i++) {
                                JSONObject jSlide = jSlides.getJSONObject(i);
                                ADInfo info = new ADInfo();
                                // s_url becomes the image path, s_link the content and s_name the
                                // type; onImageClick later uses type as the page title and content
                                // as its body.
                                info.setUrl(jSlide.getString("s_url"));
                                info.setId(jSlide.getString("s_id"));
                                info.setContent(jSlide.getString("s_link"));
                                info.setType(jSlide.getString("s_name"));
                                infos.add(info);
                            }
                            icv_ad.setDotsResource(dots);
                            icv_ad.setImageResources(infos, mAdCycleViewListener);
                        }
                        // teacher is read without a has check, so a reply lacking it throws
                        // JSONException and leaves the list as it was.
                        JSONArray jTeachers = jData.getJSONArray("teacher");
                        if (jTeachers.length() > 0) {
                            ArrayList<Map<String, String>> data = ((BaseActivity) getActivity()).paseJson2List(keys, jTeachers);
                            // Page 1 replaces the rows so a refresh does not duplicate them.
                            if (currentPage == 1) {
                                allDatas.clear();
                            }
                            allDatas.addAll(data);
                            // The first non-empty reply creates the adapter; later replies only
                            // notify it and end the footer's loading state.
                            if (adapter == null) {
                                adapter = new HomeAdatper(getActivity(), allDatas, R.layout.item_home_index);
                                lm_list.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                                lm_list.finishLoading();
                            }
                        } else {
                            // An empty teacher array marks the end of the data; only onRefresh
                            // sets it back to true.
                            lm_list.setHasMoreData(false);
                            // An empty page 1 clears the rows as well.
                            if (currentPage == 1) {
                                allDatas.clear();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // end the header refresh state
                ptv_layout.finishRefresh(4);

            }
        });
    }


    @Override
    public void onClick(View v) {
        // Each grade button passes its own fixed code to filtData on the tab activity's teacher
        // fragment: middle -2, primary -1, high -3.
        switch (v.getId()) {
            case R.id.tv_middleSchool:
                ((TabMainActivity) getActivity()).teacherFragment.filtData(-2);
                break;
            case R.id.tv_primarySchool:
                ((TabMainActivity) getActivity()).teacherFragment.filtData(-1);
                break;
            case R.id.tv_highSchool:
                ((TabMainActivity) getActivity()).teacherFragment.filtData(-3);
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Page 1 makes the reply replace the rows, and re-enabling more data undoes the end mark
        // left by an empty page.
        currentPage = 1;
        if (lm_list != null) {
            lm_list.setHasMoreData(true);
        }
        getData();
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request, so the reply sees currentPage above 1 and
        // appends its rows.
        currentPage++;
        getData();

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        Intent i = new Intent(getActivity(), TeacherDetaitAct.class);
        // The tapped position indexes allDatas, and that row's te_id goes out as the teacherId
        // extra.
        i.putExtra("teacherId", allDatas.get(pos).get("te_id"));
        openActivity(i);
    }

    /**
     * 顶部广告回调监听
     */
    private ImageCycleViewListener mAdCycleViewListener = new ImageCycleViewListener() {

        @Override
        public void onImageClick(ADInfo info, int position, View imageView) {
            // Opens WebAct with the slide's type as title and its content as body, as stored by
            // getData.
            Intent intent = new Intent(getActivity(), WebAct.class);
            Bundle bundle = new Bundle();
            bundle.putString("title",info.getType());
            bundle.putString("content",info.getContent());
            intent.putExtras(bundle);
            openActivity(intent);
        }

        @Override
        public void displayImage(String imageURL, ImageView imageView) {
            // The slide's s_url value is appended to the site base address before the image is
            // loaded.
            ImageUtil.loadImage(imageView, " http://tutors.example" + imageURL);
        }
    };

}
