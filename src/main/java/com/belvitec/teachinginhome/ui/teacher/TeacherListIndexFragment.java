/*
 * Shows a paged list of teachers that can be filtered by grade, subject and place and ordered by
 * price. One shared param map holds every request field (count, page, gradeid, subjectid, aid,
 * order). Each reload goes through getData, which posts that map and either replaces or extends
 * allDatas, the rows shown by a HomeAdatper. Filter options are fetched when a tab is tapped and
 * its cached list is empty, then shown in one shared TeacherPopFilter. A chosen option returns
 * through onPopItemClick, which reads lastClickIndex to decide which request field to set;
 * initView must build param and keys before any getData call.
 */
package com.belvitec.teachinginhome.ui.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseActivity;
import com.belvitec.teachinginhome.base.BaseLoadMoreRefeshFragment;
import com.belvitec.teachinginhome.listener.RequestCallBack;
import com.belvitec.teachinginhome.ui.home.adapter.HomeAdatper;
import com.belvitec.teachinginhome.ui.tab.TabMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherListIndexFragment extends BaseLoadMoreRefeshFragment implements View.OnClickListener, TeacherPopFilter.OnPopItemClickListene, AdapterView.OnItemClickListener {
    TextView tv_grade, tv_subject, tv_place, tv_price, tv_empty;
    private LinearLayout ll_price;
    CheckBox cb_price;
    private TeacherPopFilter popFilter;
    /**
     * Cached option lists for the three filter tabs. Each map has an "id" and a "title", and the
     * first entry is the placeholder with an empty id.
     */
    private List<Map<String, String>> gradeList = new ArrayList<>();
    private List<Map<String, String>> subjectList = new ArrayList<>();
    private List<Map<String, String>> placeList = new ArrayList<>();


    /**
     * Request fields for getTeacherList. Filters and the price toggle change this map in place,
     * and getData sends it as it stands.
     */
    private Map param;
    /**
     * Which tab opened the popup: 1 is grade, 2 is subject, 3 is place and 0 is none.
     * onClickTexttView sets it and onPopItemClick reads it.
     */
    int lastClickIndex;
    /**
     * True only while the dismiss listener restores the tab styles.
     */
    boolean isOndismiss;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.teacher_list_index, container, false);
        // A view made again for this fragment starts from page 1 and shows the rows it already has.
        currentPage = 1;
        // initView also sends the first list request.
        initView(v);
        // The adapter is a field, so it outlives a recreated view and only has to be bound to the
        // new list.
        if (adapter != null) {
            lm_list.setAdapter(adapter);
        }
        return v;
    }


    @Override
    public void initView(View v) {
        setTitle(v, "名师");
        super.initView(v);
        // Tapping a row opens that teacher's detail screen through onItemClick.
        lm_list.setOnItemClickListener(this);
        ll_price = (LinearLayout) v.findViewById(R.id.ll_price);
        cb_price = (CheckBox) v.findViewById(R.id.cb_price);
        tv_empty = (TextView) v.findViewById(R.id.tv_empty);
        tv_grade = (TextView) v.findViewById(R.id.tv_grade);
        tv_subject = (TextView) v.findViewById(R.id.tv_subject);
        tv_place = (TextView) v.findViewById(R.id.tv_place);
        tv_price = (TextView) v.findViewById(R.id.tv_price);
        tv_grade.setOnClickListener(this);
        tv_subject.setOnClickListener(this);
        tv_place.setOnClickListener(this);
        ll_price.setOnClickListener(this);

        // JSON fields that paseJson2List copies from each teacher object into a row map.
        // HomeAdatper renders these rows, and onItemClick reads te_id from them.
        keys.add("te_id");
        keys.add("grade_id");
        keys.add("grade_name");
        keys.add("te_headurl");
        keys.add("itmename");
        keys.add("te_headurl");
        keys.add("te_school");
        keys.add("te_phone");
        keys.add("tc_price");
        keys.add("te_name");
        keys.add("te_unlinestatus");
        keys.add("tc_title");

        // An empty gradeid, subjectid or aid means no filter on that field. Order "0" is the
        // default, and the price toggle switches it to "1"; each page asks for 15 rows.
        param = signParam("getTeacherList");
        param.put("count", 15);
        param.put("page", currentPage);
        param.put("gradeid", "");
        param.put("subjectid", "");
        param.put("aid", "");
        param.put("order", "0");
        getData();

    }

    /**
     * Marks the tapped tab as active. An empty cache triggers a fetch, and the popup opens once
     * the response is parsed; otherwise the cached options show at once.
     */
    private void showPop(final TextView textView, final List<Map<String, String>> list) {
        textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_white_bg));
        textView.setTextColor(getResources().getColor(R.color.green_50d1bd));
        if (list.size() == 0) {
            getFilterData(textView, list);
        } else {
            // show dims the host window before the options are copied into the popup.
            popFilter.show();
            popFilter.setData(list);

        }


    }

    /**
     * Returns all three filter tabs to the inactive green style. The price toggle is not touched.
     */
    private void initChekStatus() {
        tv_grade.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_bg));
        tv_grade.setTextColor(getResources().getColor(R.color.white));
        tv_subject.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_bg));
        tv_subject.setTextColor(getResources().getColor(R.color.white));
        tv_place.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_bg));
        tv_place.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * The popup is created lazily on the first tap and anchored to tv_grade, so every category
     * drops down below the grade tab. The view id picks the server action: getGrade, getSubject or
     * getArea.
     */
    private void getFilterData(final TextView textView, final List<Map<String, String>> list) {
        if (popFilter == null) {
            popFilter = new TeacherPopFilter(getActivity(), this, tv_grade);
            popFilter.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    isOndismiss = true;
                    initChekStatus();
                    isOndismiss = false;
                    // Undoes the 0.5 dimming that TeacherPopFilter.show applied.
                    popFilter.backgroundAlpha(getActivity(), 1.0f);//0.0-1.0
                }
            });

        }
        Map<String, String> param = null;
        if (textView.getId() == R.id.tv_grade) {
            param = signParam("getGrade");

        } else if (textView.getId() == R.id.tv_subject) {
            param = signParam("getSubject");
        } else if (textView.getId() == R.id.tv_place) {
            param = signParam("getArea");

        }
        ((BaseActivity) getActivity()).sendPost(" http://tutors.example/index.php/Home/index/index", ((BaseActivity) getActivity()).getParams(param), new RequestCallBack() {
            @Override
            public void obj(JSONObject jObj) {
                // The options are parsed only when isStauts returns false for the response.
                if (!((BaseActivity) getActivity()).isStauts(jObj)) {


                    try {
                        JSONArray jDatas = jObj.getJSONArray("data");

                        // The placeholder goes first, so the top option clears the filter: its
                        // empty id makes onPopItemClick restore the default label.
                        selectUnlimited();
                        // Each category names its fields differently. All are normalized to "id"
                        // and "title", which the popup's adapter and its click handler read.
                        if (textView.getId() == R.id.tv_subject) {
                            for (int i = 0; i < jDatas.length(); i++) {

                                JSONObject jData = jDatas.getJSONObject(i);
                                Map<String, String> m = new ArrayMap<>();
                                m.put("id", jData.getString("subject_id"));
                                m.put("title", jData.getString("subject_name"));
                                list.add(m);
                            }

                        } else if (textView.getId() == R.id.tv_grade) {
                            for (int i = 0; i < jDatas.length(); i++) {

                                JSONObject jData = jDatas.getJSONObject(i);
                                Map<String, String> m = new ArrayMap<>();
                                m.put("id", jData.getString("grade_id"));
                                m.put("title", jData.getString("grade_name"));
                                list.add(m);
                            }

                        } else if (textView.getId() == R.id.tv_place) {
                            for (int i = 0; i < jDatas.length(); i++) {

                                JSONObject jData = jDatas.getJSONObject(i);
                                Map<String, String> m = new ArrayMap<>();
                                m.put("id", jData.getString("a_id"));
                                m.put("title", jData.getString("a_name"));
                                list.add(m);
                            }

                        }

                        // The popup is shown only after a successful parse.
                        popFilter.show();
                        popFilter.setData(list);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            private void selectUnlimited() {
                Map<String, String> m = new ArrayMap<>();
                m.put("id", "");
                m.put("title", "不限");
                list.add(m);
            }
        });
    }

    /**
     * Writes currentPage into param before each post, so callers choose the page through that
     * field.
     */
    @Override
    protected void getData() {
        tv_empty.setVisibility(View.GONE);
        param.put("page", currentPage);
        ptv_layout.setVisibility(View.VISIBLE);
        ((BaseActivity) getActivity()).sendPost(" http://tutors.example/index.php/Home/index/index", ((BaseActivity) getActivity()).getParams(param), new RequestCallBack() {
            @Override
            public void obj(JSONObject jObj) {
                if (!((BaseActivity) getActivity()).isStauts(jObj)) {
                    try {
                        JSONArray jDatas = jObj.getJSONArray("data");
                        // A non-empty page replaces the rows when it is page 1 and appends them
                        // otherwise. For example, a second page of 15 rows grows allDatas from 15
                        // to 30.
                        if (jDatas.length() > 0) {
                            lm_list.setHasMoreData(true);
                            ArrayList<Map<String, String>> data = ((BaseActivity) getActivity()).paseJson2List(keys, jDatas);
                            if (currentPage == 1) {
                                allDatas.clear();

                            }
                            allDatas.addAll(data);
                            // The first response creates the adapter over allDatas; later
                            // responses only notify it. finishLoading is called only on that later
                            // branch.
                            if (adapter == null) {
                                adapter = new HomeAdatper(getActivity()
                                        , allDatas, R.layout.item_home_index);
                                lm_list.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                                lm_list.finishLoading();
                            }


                        } else {


                            // An empty result during load-more only marks the end of the list. An
                            // empty result otherwise clears the rows and shows the empty label.
                            if (isLoadMore) {
                                lm_list.setHasMoreData(false);
                            } else {
                                tv_empty.setVisibility(View.VISIBLE);
                                allDatas.clear();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }

                        }
                        // These flags are set after every parsed response. isLoadData being true
                        // stops setUserVisibleHint from resetting and reloading.
                        isLoadMore = true;
                        isLoadData = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs whether or not the status check passed, so the refresh indicator always
                // stops.
                ptv_layout.finishRefresh(4);
            }
        });

    }

    @Override
    public void onClick(View view) {
        // The three filter tabs pass their cache and tab index to onClickTexttView. The price area
        // instead flips the sort order and reloads.
        switch (view.getId()) {
            case R.id.tv_grade:
                onClickTexttView((TextView) view, gradeList, 1);
                break;
            case R.id.tv_subject:
                onClickTexttView((TextView) view, subjectList, 2);
                break;
            case R.id.tv_place:
                onClickTexttView((TextView) view, placeList, 3);


                break;
            case R.id.ll_price:


                // Called before every new query, as in onPopItemClick and filtData.
                initListStatus();

                // The checkbox is flipped here by hand. It becomes checked with order "1" and
                // unchecked with order "0".
                if (cb_price.isChecked()) {
                    param.put("order", "0");
                    cb_price.setChecked(false);
                } else {
                    param.put("order", "1");
                    cb_price.setChecked(true);
                }
                getData();
                break;

            default:
                break;
        }
    }

    /**
     * Tapping the same tab twice in a row opens no popup; it only clears the index. For example, a
     * grade tap sets the index to 1 and opens the popup, and the next grade tap sets it to 0.
     */
    private void onClickTexttView(TextView view, List<Map<String, String>> list, int index) {
        if (lastClickIndex != index) {
            lastClickIndex = index;
            showPop(view, list);

        } else {
            lastClickIndex = 0;
        }
    }

    /**
     * lastClickIndex decides which request field receives the id. An empty id restores the tab's
     * default label, and any other id shows the chosen title.
     */
    @Override
    public void onPopItemClick(String id, String text) {
        initListStatus();
        if (lastClickIndex == 1) {
            param.put("gradeid", id);
            if (id.equals("")) {
                param.put("gradeid", "");
                tv_grade.setText("年级");
            } else {
                tv_grade.setText(text);
            }

        } else if (lastClickIndex == 2) {
            param.put("subjectid", id);
            if (id.equals("")) {
                param.put("subjectid", "");
                tv_subject.setText("科目");
            } else {
                tv_subject.setText(text);
            }


        } else if (lastClickIndex == 3) {

            param.put("aid", id);
            if (id.equals("")) {
                param.put("aid", "");
                tv_place.setText("位置");
            } else {
                tv_place.setText(text);
            }
        }
        // Dismissing fires the listener that resets the tab styles and the window brightness. The
        // index is cleared only after the reload is sent.
        popFilter.dismiss();
        getData();
        lastClickIndex = 0;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // pos indexes allDatas directly, and the row's te_id is passed on as the teacherId extra.
        Intent i = new Intent(getActivity(), TeacherDetaitAct.class);
        i.putExtra("teacherId", allDatas.get(pos).get("te_id"));
        openActivity(i);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On the first display before any data has loaded, this clears all filters, labels and the
        // order, then requests page 1.
        if (isVisibleToUser && !isLoadData) {

            tv_grade.setText("年级");
            tv_subject.setText("科目");
            tv_place.setText("位置");
            param.put("page", "1");
            param.put("gradeid", "");
            param.put("subjectid", "");
            param.put("aid", "");
            param.put("order", "0");
            getData();
        }
    }

    /**
     * Switches the tab host to index 1 and filters by the given grade. Subject, place and order
     * stay as they were, while all three labels show their defaults.
     */
    public void filtData(int gradeId) {
        ((TabMainActivity) getActivity()).tbv_main.setCurrentItem(1);
        initListStatus();
        param.put("gradeid", gradeId + "");
        param.put("page", currentPage);
        tv_grade.setText("年级");
        tv_subject.setText("科目");
        tv_place.setText("位置");
        getData();

    }

    /**
     * Clears every filter and the order, then requests page 1.
     */
    public void buttonData(String gradeId) {
        initListStatus();
        param.put("page", "1");
        param.put("gradeid", "");
        param.put("subjectid", "");
        param.put("aid", "");
        param.put("order", "0");
        getData();
    }


}
