package cn.melsavel.net.toolbox;

import org.json.JSONObject;

/**
 * 请求回调：BaseHttpActivity 把返回的字符串交给 {@link #str(String)}，子类按需解析。
 */
public abstract class CallBack {

    /**
     * The trimmed response text.
     */
    public void str(String response) {

    }

    /**
     * The response parsed as a JSON object, for subclasses that parse it.
     */
    public void obj(JSONObject jObj) {

    }
}
