/*
 * Base activity that sends string GET and POST requests. Every sendGet and sendPost overload
 * funnels into sendStr. sendStr checks connectivity, optionally shows a loading dialog and builds
 * a StringRequest with the UrlHead prefix, a User-Agent header and form parameters. It then tags
 * the request and adds it to App's queue. Successful bodies are trimmed and passed to the
 * CallBack. Failures go to the error listener if one is set, otherwise to the subclass's
 * netErrorDialog. finish cancels queued work by the last tag.
 */
package cn.melsavel.net;

import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.view.View;

import cn.melsavel.App;
import cn.melsavel.bean.HttpConfig;
import cn.melsavel.dialog.BaseDialog;
import cn.melsavel.net.toolbox.CallBack;
import cn.melsavel.net.toolbox.StringRequest;
import cn.melsavel.util.Log;
import cn.melsavel.util.NetUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseHttpActivity extends FragmentActivity {

    /**
     * Holds only the most recent request's tag, because each sendStr overwrites it, so finish
     * cancels only requests carrying that tag.
     */
    public String requestTag = "";
    protected BaseDialog dialog;
    /**
     * When set, it handles every failure, and netErrorDialog is skipped whatever isShowError says.
     */
    protected NetWorkErrorLinstener netWorkErrorLinstener;
    private String userAgent = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.43 BIDUBrowser/6.x Safari/537.31";

    public abstract BaseDialog getDialog();

    public abstract void netErrorDialog(int methodType, int showSelect, String uri, Map<String, String> map, ArrayList<String> arrayList, String dialogMsg, CallBack callBack, String msg);

    /**
     * A null dialogMsg means no loading dialog is shown; isShowError defaults to true.
     */
    public void sendGet(String urlOrParams, CallBack callBack) {
        sendGet(urlOrParams, null, callBack, true);
    }

    public void sendGet(String urlOrParams, CallBack callBack, boolean isShowError) {
        sendGet(urlOrParams, null, callBack, isShowError);
    }

    public void sendGet(String url, String dialogMsg, CallBack callBack) {
        sendStr(Request.Method.GET, url, null, dialogMsg, callBack, true);
    }

    public void sendGet(String url, String dialogMsg, CallBack callBack, boolean isShowError) {
        sendStr(Request.Method.GET, url, null, dialogMsg, callBack, isShowError);
    }

    public void sendPost(String url, Map<String, String> map, CallBack callBack) {
        sendPost(url, map, null, callBack, true);
    }

    public void sendPost(String url, Map<String, String> map, CallBack callBack, boolean isShowError) {
        sendPost(url, map, null, callBack, isShowError);
    }

    public void sendPost(String url, Map<String, String> map, String dialogMsg, CallBack callBack) {
        sendStr(Request.Method.POST, url, map, dialogMsg, callBack, true);
    }

    public void sendPost(String url, Map<String, String> map, String dialogMsg, CallBack callBack, boolean isShowError) {
        sendStr(Request.Method.POST, url, map, dialogMsg, callBack, isShowError);
    }

    private void sendStr(final int method, final String urlOrParams, final Map<String, String> map, final String dialogMsg, final CallBack callBack, final boolean isShowError) {
        // With no network the request is dropped, and the CallBack is never called, neither for
        // success nor for failure.
        if (!hasNetWork()) {
            return;
        }
        onStartShowDialog(dialogMsg);
        StringRequest req = new StringRequest(method, HttpConfig.UrlHead + urlOrParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The body is trimmed before both the callback and the log see it.
                s = s.trim();
                // The loading dialog is dismissed before callBack.str runs.
                onEndCancleDialog(dialogMsg);
                if (callBack != null) {
                    callBack.str(s);
                }
                if (map != null) {
                    Log.i("----" + HttpConfig.UrlHead + urlOrParams + ";参数" + map.toString());
                    Log.i("----" + s);
                } else {
                    Log.i("----" + HttpConfig.UrlHead + urlOrParams);
                    Log.i("----" + s);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onEndCancleDialog(dialogMsg);
                if (map != null) {
                    Log.i("----" + HttpConfig.UrlHead + urlOrParams + ";参数" + map.toString() + "失败：" + volleyError.toString());
                } else {
                    Log.i("----" + HttpConfig.UrlHead + urlOrParams + "失败：" + volleyError.toString());
                }
                if (netWorkErrorLinstener != null) {
                    netWorkErrorLinstener.onError(volleyError.getMessage());
                } else {
                    // Forwards the method, URL, map, dialog message and callback, so
                    // netErrorDialog receives everything the request was built from; arrayList is
                    // always null here.
                    if (isShowError)
                        netErrorDialog(method, 2, urlOrParams, map, null, dialogMsg, callBack, BaseDialog.msgError);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A fresh map is built on each call and carries only the User-Agent header.
                Map<String, String> headers = new ArrayMap<String, String>();
                headers.put("User-Agent", userAgent);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Supplies the POST form body; GET calls pass a null map.
                return map;
            }
        };
        // In Volley's DefaultRetryPolicy the arguments are the initial timeout in ms, the maximum
        // retries and the backoff multiplier, so this allows one retry.
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));   //10s超时重试
        // POSTs are tagged by map.toString(), so two posts with equal maps share a tag; GETs use
        // the path without UrlHead.
        if (map != null) {
            requestTag = map.toString();
        } else {
            requestTag = urlOrParams;
        }
        req.setTag(requestTag);
        App.getQueue().add(req);
    }

    private void onStartShowDialog(String dialogMsg) {
        // The isFinishing check stops a dialog from being shown on an activity that is closing.
        if (dialogMsg != null && !isFinishing()) {
            getDialog().showLoading(dialogMsg);
        }
    }

    private void onEndCancleDialog(String dialogMsg) {
        if (dialogMsg != null && !isFinishing()) {
            getDialog().dismiss();
        }
    }

    /**
     * Builds one map per array element holding the requested keys. A JSONException, from a missing
     * key or a non-object element, ends parsing: for 3 elements where the 2nd lacks a key, the
     * result holds only 1 map.
     */
    public ArrayList<Map<String, String>> paseJson2List(ArrayList<String> keys, JSONArray jsonArray) {
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Map<String, String> map = new ArrayMap<String, String>();
                for (String key : keys) {
                    map.put(key, jsonArray.getJSONObject(i).getString(key));
                }
                list.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public void finish() {
        // Cancels the tagged request before the activity finishes.
        App.getQueue().cancelAll(requestTag);
        super.finish();
    }

    public boolean hasNetWork() {
        // If NetUtil reports 0 while the activity is finishing, no dialog is shown and true is
        // returned.
        if (NetUtil.isNetworkAvailable(this) == 0 && !isFinishing()) {
            getDialog().showNoNetWork();
            return false;
        }
        return true;

    }

    /**
     * Joins entries as key=value&key=value, encoding only the values as UTF-8. For example, {a:"x
     * y"} gives "a=x+y". A null map gives "".
     */
    public String getURLEncodedParams(Map<String, String> map) {
        StringBuilder encodedParams = new StringBuilder();
        if (map != null) {
            Set<Map.Entry<String, String>> set = map.entrySet();
            Iterator<Map.Entry<String, String>> iterator = set.iterator();
            try {
                while (iterator.hasNext()) {
                    Map.Entry<String, String> m = iterator.next();
                    encodedParams.append(m.getKey()).append('=').append(URLEncoder.encode(m.getValue(), "utf-8"));
                    if (iterator.hasNext()) {
                        encodedParams.append('&');
                    }
                }
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
            }
        }
        return encodedParams.toString();
    }

    public void setNetWorkErrorLinstener(NetWorkErrorLinstener netWorkErrorLinstener) {
        this.netWorkErrorLinstener = netWorkErrorLinstener;
    }

    /**
     * An unchecked cast: a mismatched type fails with ClassCastException where the result is
     * assigned.
     */
    public <T extends View> T findView(int resId) {
        return (T) findViewById(resId);
    }
}
