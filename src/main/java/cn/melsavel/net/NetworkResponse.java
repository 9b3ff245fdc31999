package cn.melsavel.net;

import java.util.Collections;
import java.util.Map;

/**
 * 服务器返回的原始数据
 * Data and headers returned from {@link Network#performRequest(Request)}.
 */
public class NetworkResponse {
    /**
     * The HTTP status code.
     */
    public final int statusCode;

    /**
     * Raw data from this response; never null.
     */
    public final byte[] data;

    /**
     * Response headers, keys compared without case.
     */
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data != null ? data : new byte[0];
        this.headers = headers != null ? headers : Collections.<String, String>emptyMap();
    }
}
