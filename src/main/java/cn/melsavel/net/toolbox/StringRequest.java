package cn.melsavel.net.toolbox;

import cn.melsavel.net.NetworkResponse;
import cn.melsavel.net.Request;
import cn.melsavel.net.Response;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A request for retrieving the response body as a String.
 */
public class StringRequest extends Request<String> {

    private static final String DEFAULT_CHARSET = "UTF-8";

    private final Response.Listener<String> mListener;

    public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected void deliverResponse(String response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, null);
    }

    /**
     * The charset named by the Content-Type header, UTF-8 when it names none.
     */
    private static String parseCharset(Map<String, String> headers) {
        String contentType = headers.get("Content-Type");
        if (contentType != null) {
            String[] params = contentType.split(";");
            for (int i = 1; i < params.length; i++) {
                String[] pair = params[i].trim().split("=");
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return DEFAULT_CHARSET;
    }
}
