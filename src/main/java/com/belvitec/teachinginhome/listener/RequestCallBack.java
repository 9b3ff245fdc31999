/*
 * Parses the raw response text given to str and routes it: text starting with "{" goes to obj as a
 * JSONObject, other non-empty text to arr as a JSONArray, and subclasses override these empty
 * hooks.
 */
package com.belvitec.teachinginhome.listener;

import cn.melsavel.net.toolbox.CallBack;

import com.belvitec.teachinginhome.dialog.MyToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可以异步获取JSONObject,JSONArray
 *
 */
public class RequestCallBack extends CallBack {


    @Override
    public void str(String result) {
        try {
            if (result.length() > 0) {
                if (result.startsWith("{")) {
                    obj(new JSONObject(result));
                } else {
                    arr(new JSONArray(result));
                }
            } else {
                // Empty text takes the same path as a parse failure: onError receives the raw
                // string and an error toast shows it.
                onError(result);
                MyToast.showError(result);
            }
        } catch (JSONException e) {
            MyToast.showError(result);
            onError(result);
            e.printStackTrace();
        }

    }

    @Override
    public void obj(JSONObject jObj) {

    }

    public void arr(JSONArray jArr) {

    }

    public void onError(String info) {

    }

}
