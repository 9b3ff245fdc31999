package cn.melsavel.net;

/**
 * 根据Request处理将以一个相应的形式把解析的响应分开。
 * Encapsulates a parsed response for delivery.
 *
 * @param <T> Parsed type of this response
 */
public class Response<T> {

    /**
     * 接口回调 成功
     * Callback interface for delivering parsed responses.
     */
    public interface Listener<T> {
        /**
         * Called when a response is received.
         */
        public void onResponse(T response);
    }

    /**
     * Callback interface for delivering error responses.
     */
    //Volley处理Error
    public interface ErrorListener {
        /**
         * Callback method that an error has been occurred with the
         * provided error code and optional user-readable message.
         */
        public void onErrorResponse(VolleyError error);
    }

    /**
     * Returns a successful response containing the parsed result.
     */
    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        // error stays null here, so isSuccess is true even if result is null.
        return new Response<T>(result, cacheEntry);
    }

    /**
     * 根据传入的VolleyError返回一个适配器Response
     * 如果已经将Error在外部解析了，则在这种情况下用这种方式
     * Returns a failed response containing the given error code and an optional
     * localized message displayed to the user.
     */
    public static <T> Response<T> error(VolleyError error) {
        // result and cacheEntry are both null in an error response.
        return new Response<T>(error);
    }

    //返回值 传泛型
    /**
     * Parsed response, or null in the case of error.
     */
    public final T result;

    /**
     * 缓存的元数据
     * Cache metadata for this response, or null in the case of error.
     */
    public final Cache.Entry cacheEntry;

    /**
     * 详细的错误失败信息
     * Detailed error information, or null if the response succeeded.
     */
    public final VolleyError error;

    /**
     * True if this response was a soft-expired one and a second one MAY be coming.
     */
    public boolean intermediate = false;

    /**
     * Returns whether this response is considered successful.
     */
    public boolean isSuccess() {
        // Success depends only on error; a null result does not make a response fail.
        return error == null;
    }


    //私有全参构造
    private Response(T result, Cache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    //私有普通构造
    private Response(VolleyError error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }
}
