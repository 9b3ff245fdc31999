/*
 * Handles replies shaped as a JSON object with status and msg: status 1 shows msg as a success
 * toast and calls onSuccess, any other status shows it as an error and calls onError.
 */
package com.belvitec.teachinginhome.listener;

import cn.melsavel.net.toolbox.CallBack;

import com.belvitec.teachinginhome.dialog.MyToast;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestResultCallBack extends CallBack {

    @Override
    public void str(String  result) {
        try {
            result = result.trim();
            if (result.length() > 0 && result.startsWith("{")) {   //是否为Json字符串
                JSONObject jb = new JSONObject(result);
                if (jb.getInt("status") == 1) {
                    MyToast.showOk(jb.getString("msg"));
                    onSuccess(jb);
                } else {
                    MyToast.showError(jb.getString("msg"));
                    onError(jb);
                }
            } else {
                // Text not starting with "{" after trimming only gets an error toast, and neither
                // hook runs.
                MyToast.showError(result);

            }
        } catch (JSONException e) {
            // Malformed JSON or a missing status or msg key ends here, so neither hook runs.
            e.printStackTrace();
        }

    }

    public void onSuccess(JSONObject jObj) {

    }

    public void onError(JSONObject jObj) {

    }

}
