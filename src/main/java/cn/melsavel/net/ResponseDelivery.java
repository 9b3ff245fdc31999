package cn.melsavel.net;

/**
 * Hands parsed responses and errors back for a request; one overload also takes a Runnable.
 */
public interface ResponseDelivery {
    /**
     * 开始传送请求的解析响应。
     * Parses a response from the network or cache and delivers it.
     */
    public void postResponse(Request<?> request, Response<?> response);

    /**
     * Parses a response from the network or cache and delivers it,
     * together with the given Runnable.
     */
    public void postResponse(Request<?> request, Response<?> response, Runnable runnable);

    /**
     * Posts an error for the given request.
     */
    public void postError(Request<?> request, VolleyError error);
}
