/*
 * Lets a teacher pick weekly teaching slots on two linked grids and then posts the choice. The
 * 21-cell slot grid holds three slots per weekday, numbered "1" to "21", so day d (counted from 0)
 * with slot s (1 to 3) is cell 3d+s. The 7-cell weekday grid holds "1" to "7". getData decodes the
 * saved Teacher.teachtime into slot numbers, panduanweek derives weekday marks from the slots, and
 * panduanDay fills or clears a day's three slots when that weekday is tapped. On confirm, mData
 * turns the selected slots back into per-day maps, toJson serialises them, and a successful post
 * stores them in Teacher.teachtime, empties Teacher.teachweek and closes the screen.
 */
package com.belvitec.teachinginhome.ui.me;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.Teacher;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;
import com.belvitec.teachinginhome.ui.me.adapter.TeacherCourseDayAdatper;
import com.belvitec.teachinginhome.ui.me.adapter.TeacherCourseTimeAdatper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both grids are wired in initView. Taps on the weekday grid reach this activity's onItemClick,
 * while the slot grid uses its own anonymous listener.
 */
public class TeacherCourseTimeAct extends BaseBackActivity implements AdapterView.OnItemClickListener {

    /**
     * Adapter of the weekday grid; its teachTimes holds the marked weekdays as "1" to "7".
     */
    private TeacherCourseTimeAdatper adatper;
    /**
     * Adapter of the slot grid; its teachTimes holds the marked slots as "1" to "21".
     */
    private TeacherCourseDayAdatper dayApater;
    GridView gv_day, gv_list;
    /**
     * Request payload rebuilt on each confirm tap: one map per weekday with "week" and "time"
     * keys.
     */
    private List<Map<String, String>> mdata = new ArrayList<Map<String, String>>();

    /**
     * Weekday names, replaced in initView; mData keys each payload entry on them in this order.
     */
    List<String> data = new ArrayList<String>();
    /**
     * Slot numbers decoded from Teacher.teachtime by getData and handed to the slot adapter.
     */
    List<String> teachday = new LinkedList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_teacher_course_time);
        setTitle(getString(R.string.teacher_date));
        initView();
    }

    @Override
    public void initView() {
        // The order below matters: getData must fill teachday before panduanweek reads it and
        // before the slot adapter is built from it.
        super.initView();

        gv_day = (GridView) findView(R.id.gv_day);
        gv_list = (GridView) findView(R.id.gv_list);
        getData();
        if (teachday.size() != 0) {
            // adatper is still null here, so panduanweek only writes into Teacher.teachweek and
            // skips the refresh; the weekday adapter is built from that list further down.
            panduanweek(teachday, Teacher.teachweek);
        }
        // Seven repeats of morning, afternoon and evening, so grid position p is day p/3, slot
        // p%3+1 and cell p+1; position 7, for example, is cell "8", the afternoon of day index 2.
        List<String> day = new ArrayList<String>();
        for (int i = 0; i < 7; i++) {
            day.add("上午");
            day.add("下午");
            day.add("晚上");
        }
        data = new ArrayList<String>();
        data.add("星期一");
        data.add("星期二");
        data.add("星期三");
        data.add("星期四");
        data.add("星期五");
        data.add("星期六");
        data.add("星期天");
        Log.i("mdata", mdata.toString());
        dayApater = new TeacherCourseDayAdatper(this, day, R.layout.item_course_day, teachday);
        gv_day.setAdapter(dayApater);
        gv_day.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 如果已选择则删除
                if (dayApater.contains(dayApater.teachTimes, (position + 1) + "")) {
                    // The argument is a String, so List.remove(Object) runs and drops the matching
                    // entry instead of treating the number as an index.
                    dayApater.teachTimes.remove((position + 1) + "");
                } else {
                    dayApater.teachTimes.add((position + 1) + "");
                }
                dayApater.notifyDataSetChanged();
                // Recomputes the weekday marks from the slots. adatper is assigned later in
                // initView, but clicks only arrive after initView has finished, so it is set by
                // then.
                panduanweek(dayApater.teachTimes, adatper.teachTimes);
                // Shares the adapter's list by reference, so Teacher.teachweek follows later
                // toggles without being copied again.
                Teacher.teachweek = adatper.teachTimes;
                Log.i("=====dayApater===", dayApater.teachTimes.toString());
            }
        });
        // Built from Teacher.teachweek, which panduanweek may already have filled from the saved
        // slots.
        adatper = new TeacherCourseTimeAdatper(this, data, R.layout.item_course_time, Teacher.teachweek);
        gv_list.setAdapter(adatper);
        gv_list.setOnItemClickListener(this);

        findView(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onClick(View v) {
                // A fresh list is needed because mData only appends; without it, a second tap
                // would send duplicate days.
                mdata = new ArrayList<Map<String, String>>();
                mData();
                Log.i("======mdata======", mdata.toString());
                // The parameter map starts from signParam for the "setClassTime" action; "week"
                // then carries the JSON array produced by toJson.
                Map<String, String> parPam = signParam("setClassTime");
                parPam.put("uid", User.id);
                parPam.put("week", toJson(mdata));
                parPam.put("imei", MyDevice.IMEI);
                parPam.put("workerid", User.id);
                sendPost(" http://tutors.example/index.php/Home/index/index", getParams(parPam), new RequestResultCallBack() {

                    @Override
                    public void onSuccess(JSONObject jObj) {
                        // Storing the payload lets the next opening of this screen decode it again
                        // through getData.
                        Teacher.teachtime = mdata;
                        // Removing a list's elements from itself empties it in place, so any list
                        // sharing the reference, such as adatper.teachTimes after a click assigned
                        // it, is emptied as well.
                        Teacher.teachweek.removeAll(Teacher.teachweek);
                        TeacherCourseTimeAct.this.finish();
                    }

                    @Override
                    public void onError(JSONObject jObj) {
                        if (!isStauts(jObj)) {

                        }

                    }
                });
            }
        });

    }

    /**
     * 判断周几时间
     */
    private void getData() {
        // Entry i is read as day index i, whatever its "week" value says. Only indexes 0 to 6
        // produce cells, and each entry must hold a "time" value, because length() is called on
        // it.
        for (int i = 0; i < Teacher.teachtime.size(); i++) {
            // Scans the characters of "time" and maps digits '1' to '3' to cell 3i plus that
            // digit, skipping anything else. For example, "1,3" at index 2 yields "7" and "9", and
            // the comma is ignored.
            for (int j = 0; j < Teacher.teachtime.get(i).get("time").length(); j++) {
                if (i == 0) {
                    if (Teacher.teachtime.get(i).get("time").charAt(j) == '1') {
                        teachday.add("1");
                    } else if (Teacher.teachtime.get(i).get("time").charAt(j) == '2') {
                        teachday.add("2");
                    } else if (Teacher.teachtime.get(i).get("time").charAt(j) == '3') {
                        teachday.add("3");
                    }
                } else if (i == 1) {
                    if (Teacher.teachtime.get(i).get("time").charAt(j) == '1') {
                        teachday.add("4");
                    } else if (Teacher.teachtime.get(i).get("time").charAt(j) == '2') {
                        teachday.add("5");
                    } else if (Teacher.teachtime.get(i).get("time").charAt(j) == '3') {
                        teachday.add("6");
                    }
                } else if (i == 2) {
                    if (Teacher.teachtime.get(i).get("time").charAt(j) == '1') {
                        teachday.add("7");
                    } else if (Teacher.teachtime.get(i).get("time").charAt(j) == '2') {
                        teachday.add("8");
                    } else if (Teacher.teachtime.get(i).get("time").charAt(j) == '3') {
                        teachday.add("9");
                    }
                } else if (i == 3) {
                    if (Teacher.teachtime.get(i).get("time").charAt(j) == '1') {
                        teachday.add("10");
                    } else if (Teacher.teachtime.get(i).get("time").charAt(j) == '2') {
                        teachday.add("11");
                    } else if (Teacher.teachtime.get(i).get("time").charAt(j) == '3') {
                        teachday.add("12");
                    }
                } else if (i == 4) {
                    if (Teacher.teachtime.get(i).get("time").charAt(j) == '1') {
                        teachday.add("13");
                    } else if (Teacher.teachtime.get(i).get("time").charAt(j) == '2') {
                        teachday.add("14");
                    } else if (Teacher.teachtime.get(i).get("time").charAt(j) == '3') {
                        teachday.add("15");
                    }
                } else if (i == 5) {
                    if (Teacher.teachtime.get(i).get("time").charAt(j) == '1') {
                        teachday.add("16");
                    } else if (Teacher.teachtime.get(i).get("time").charAt(j) == '2') {
                        teachday.add("17");
                    } else if (Teacher.teachtime.get(i).get("time").charAt(j) == '3') {
                        teachday.add("18");
                    }
                } else if (i == 6) {
                    if (Teacher.teachtime.get(i).get("time").charAt(j) == '1') {
                        teachday.add("19");
                    } else if (Teacher.teachtime.get(i).get("time").charAt(j) == '2') {
                        teachday.add("20");
                    } else if (Teacher.teachtime.get(i).get("time").charAt(j) == '3') {
                        teachday.add("21");
                    }
                }
            }
        }

        Log.i("====teachday====", teachday.toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles weekday position+1. The same String-based remove applies as on the slot grid.
        if (adatper.contains(adatper.teachTimes, (position + 1) + "")) {
            adatper.teachTimes.remove((position + 1) + "");
        } else {
            adatper.teachTimes.add((position + 1) + "");
        }
        adatper.notifyDataSetChanged();
        // Tapping a weekday selects or clears all three of its slots, so the two grids stay
        // consistent.
        panduanDay(adatper.teachTimes, position + 1);
        Teacher.teachweek = adatper.teachTimes;
        Log.i("========星期===", adatper.teachTimes.toString());

    }

    /**
     * Joins the elements with commas and no trailing separator; a list of a, b, c gives "a,b,c",
     * and a null or empty list gives "".
     */
    public static String listToString(List list) {
        StringBuilder sb = new StringBuilder();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (i < list.size() - 1) {
                    sb.append(list.get(i) + ",");
                } else {
                    sb.append(list.get(i));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Emits one object per map with its "week" and "time" values, e.g.
     * [{"week":"星期一","time":"1,3"},…]. Days without slots keep an empty "time", and the result is
     * null if a JSONException is thrown.
     */
    private String toJson(List<Map<String, String>> slots) {
        String result = null;
        try {
            JSONArray jData = new JSONArray();
            int length = slots.size();
            for (int i = 0; i < length; i++) {
                Map<String, String> slot = slots.get(i);
                JSONObject jSlot = new JSONObject();
                jSlot.put("week", slot.get("week"));
                jSlot.put("time", slot.get("time"));
                jData.put(jSlot);
            }
            result = jData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Fills mdata with one entry per day name in data, in order, with "time" set to the selected
     * slot numbers 1..3 of that day. The first slot of a day replaces the field, and the second
     * and third append "," plus their number, so the cells are sorted first (a day's cells have
     * the same number of digits). Cells "7" and "9" give day index 2 the time "1,3"; the comma a
     * day starts with when its first slot isn't chosen is dropped, so cell "9" alone gives "3".
     */
    private void mData() {
        // Sorts the adapter's own selection list in place, so the slot grid's list order changes
        // too.
        Collections.sort(dayApater.teachTimes);

        for (String day : data) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("week", day);
            map.put("time", "");
            mdata.add(map);
        }
        // Every cell is tested against all seven day indexes, but only the branch for its own day
        // matches; cells outside "1" to "21" change nothing.
        for (String cell : dayApater.teachTimes) {

            for (int i = 0; i < mdata.size(); i++) {
                Map<String, String> temp = mdata.get(i);
                // Day index 0 puts the cell itself, since cells "1" to "3" are already slot
                // numbers; the other days convert through modString.
                if (i == 0) {
                    if (cell.equals("1")) {
                        temp.put("time", cell);
                    } else if (cell.equals("2")) {
                        temp.put("time", temp.get("time") + "," + cell);
                    } else if (cell.equals("3")) {
                        temp.put("time", temp.get("time") + "," + cell);
                    }
                    mdata.set(i, temp);
                } else if (i == 1) {
                    if (cell.equals("4")) {
                        temp.put("time", modString(cell));
                    } else if (cell.equals("5")) {
                        temp.put("time", temp.get("time") + "," + modString(cell));
                    } else if (cell.equals("6")) {
                        temp.put("time", temp.get("time") + "," + modString(cell));
                    }
                    mdata.set(i, temp);
                } else if (i == 2) {
                    if (cell.equals("7")) {
                        temp.put("time", modString(cell));
                    } else if (cell.equals("8")) {
                        temp.put("time", temp.get("time") + "," + modString(cell));
                    } else if (cell.equals("9")) {
                        temp.put("time", temp.get("time") + "," + modString(cell));
                    }
                    mdata.set(i, temp);
                } else if (i == 3) {
                    if (cell.equals("10")) {
                        temp.put("time", modString(cell));
                    } else if (cell.equals("11")) {
                        temp.put("time", temp.get("time") + "," + modString(cell));
                    } else if (cell.equals("12")) {
                        temp.put("time", temp.get("time") + "," + modString(cell));
                    }
                    mdata.set(i, temp);
                } else if (i == 4) {
                    if (cell.equals("13")) {
                        temp.put("time", modString(cell));
                    } else if (cell.equals("14")) {
                        temp.put("time", temp.get("time") + "," + modString(cell));
                    } else if (cell.equals("15")) {
                        temp.put("time", temp.get("time") + "," + modString(cell));
                    }
                    mdata.set(i, temp);
                } else if (i == 5) {
                    if (cell.equals("16")) {
                        temp.put("time", modString(cell));
                    } else if (cell.equals("17")) {
                        temp.put("time", temp.get("time") + "," + modString(cell));
                    } else if (cell.equals("18")) {
                        temp.put("time", temp.get("time") + "," + modString(cell));
                    }
                    mdata.set(i, temp);
                } else if (i == 6) {
                    if (cell.equals("19")) {
                        temp.put("time", modString(cell));
                    } else if (cell.equals("20")) {
                        temp.put("time", temp.get("time") + "," + modString(cell));
                    } else if (cell.equals("21")) {
                        temp.put("time", temp.get("time") + "," + modString(cell));
                    }
                    mdata.set(i, temp);
                }
            }
        }
        for (Map<String, String> temp : mdata) {
            if (temp.get("time").startsWith(",")) {
                temp.put("time", temp.get("time").substring(1));
            }
        }
    }

    /**
     * Maps a cell to its slot within the day: 14 % 3 = 2 gives "2", and 15 % 3 = 0 is turned into
     * "3". A non-numeric cell throws NumberFormatException.
     */
    private static String modString(String cell) {
        return (Integer.parseInt(cell) % 3 == 0) ? "3" : (Integer.parseInt(cell) % 3) + "";
    }

    /**
     * 判断周几，输入参数: int i 1 2 3 4 5 6 7
     */
    public static String listToWenZi(int i) {

        // Rebuilt on every call. i must be 1 to 7; any other value makes get throw
        // IndexOutOfBoundsException.
        List<String> data = new ArrayList<String>();
        data.add("星期一");
        data.add("星期二");
        data.add("星期三");
        data.add("星期四");
        data.add("星期五");
        data.add("星期六");
        data.add("星期日");
        return data.get(i - 1);
    }

    /**
     * 判断天那边选中
     */
    public void panduanDay(List<String> mData, int i) {

        // j is 2(i-1), so i+j is the day's first cell 3i-2. For example, i=3 gives j=4 and cells
        // 7, 8 and 9; an i outside 1 to 7 keeps j=0.
        int j = 0;
        if (i == 1) {
            j = 0;
        } else if (i == 2) {

            j = 2;
        } else if (i == 3) {

            j = 4;

        } else if (i == 4) {

            j = 6;

        } else if (i == 5) {

            j = 8;
        } else if (i == 6) {

            j = 10;

        } else if (i == 7) {

            j = 12;

        }
        // mData is the weekday list after the toggle, so a marked day adds any of its three slots
        // not yet present, and an unmarked day removes all three.
        if (mData.contains("" + i)) {
            if (!dayApater.contains(dayApater.teachTimes, (i + j) + "")) {
                dayApater.teachTimes.add((i + j) + "");
            }
            if (!dayApater.contains(dayApater.teachTimes, (i + j + 1) + "")) {
                dayApater.teachTimes.add((i + j + 1) + "");
            }
            if (!dayApater.contains(dayApater.teachTimes, (i + j + 2) + "")) {
                dayApater.teachTimes.add((i + j + 2) + "");
            }
        } else {
            dayApater.teachTimes.remove((i + j) + "");
            dayApater.teachTimes.remove((i + j + 1) + "");
            dayApater.teachTimes.remove((i + j + 2) + "");

        }
        dayApater.notifyDataSetChanged();

    }

    /**
     * 判断周几是否被选择
     */
    public void panduanweek(List<String> list, List<String> mlist) {

        // Each block marks weekday k when any of its cells 3k-2 to 3k is in list and unmarks it
        // otherwise; the contains check keeps marks from being added twice.
        if (list.contains("1") || list.contains("2") || list.contains("3")) {
            if (!contains(mlist, "1")) {
                mlist.add("1");
            }
        } else {
            mlist.remove("1");
        }
        if (list.contains("4") || list.contains("5") || list.contains("6")) {
            if (!contains(mlist, "2")) {
                mlist.add("2");
            }
        } else {
            mlist.remove("2");
        }

        if (list.contains("7") || list.contains("8") || list.contains("9")) {
            if (!contains(mlist, "3")) {
                mlist.add("3");
            }
        } else {
            mlist.remove("3");
        }
        if (list.contains("10") || list.contains("11") || list.contains("12")) {
            if (!contains(mlist, "4")) {
                mlist.add("4");
            }
        } else {
            mlist.remove("4");
        }
        if (list.contains("13") || list.contains("14") || list.contains("15")) {
            if (!contains(mlist, "5")) {
                mlist.add("5");
            }
        } else {
            mlist.remove("5");
        }
        if (list.contains("16") || list.contains("17") || list.contains("18")) {
            if (!contains(mlist, "6")) {
                mlist.add("6");
            }
        } else {
            mlist.remove("6");
        }
        if (list.contains("19") || list.contains("20") || list.contains("21")) {
            if (!contains(mlist, "7")) {
                mlist.add("7");
            }
        } else {
            mlist.remove("7");
        }
        // The null check covers the call made from initView before the weekday adapter exists.
        if (adatper != null) {
            adatper.notifyDataSetChanged();
        }
    }

    /**
     * Delegates to List.contains, which compares with equals, so "1" matches only the string "1"
     * and not "10".
     */
    public boolean contains(List<String> array, String source) {

        return array.contains(source);

    }
}
