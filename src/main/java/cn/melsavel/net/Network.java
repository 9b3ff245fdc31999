package cn.melsavel.net;

/**
 * 一个确定一个请求阻塞直到完成的接口。
 * An interface for performing requests.
 */
public interface Network {
    /**
     * 执行指定的请求。
     * Performs the specified request.
     *
     * @param request Request to process
     * @return A {@link NetworkResponse} with data and caching metadata; will never be null
     * @throws VolleyError on errors
     */
    public NetworkResponse performRequest(Request<?> request) throws VolleyError;
}
