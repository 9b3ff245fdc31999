package cn.melsavel.net;

import java.util.Collections;
import java.util.Map;

/**
 * An interface for a cache keyed by a String with a byte array as data.
 */
public interface Cache {
    /**
     * Retrieves an entry from the cache.
     *
     * @param key Cache key
     * @return An {@link Entry} or null in the event of a cache miss
     */
    public Entry get(String key);

    /**
     * Performs any potentially long-running actions needed to initialize the cache.
     */
    public void initialize();

    /**
     * 添加缓存
     * Adds or replaces an entry to the cache.
     *
     * @param key   Cache key
     * @param entry Data to store and metadata for cache coherency, TTL, etc.
     */
    public void put(String key, Entry entry);

    /**
     * Invalidates an entry in the cache.
     *
     * @param key        Cache key
     * @param fullExpire True to fully expire the entry, false to soft expire
     */
    public void invalidate(String key, boolean fullExpire);

    /**
     * 删除缓存中指定的条目
     * Removes an entry from the cache.
     *
     * @param key Cache key
     */
    public void remove(String key);

    /**
     * 清空缓存
     */
    public void clear();

    /**
     * 描述缓存内容的数据结构
     * Data and metadata for an entry returned by the cache.
     */
    public static class Entry {
        /**
         * 要缓存的数据
         * The data returned from cache.
         */
        public byte[] data;

        /**
         * ETag for cache coherence.
         */
        public String etag;

        /**
         * 服务器响应响应时间
         * Date of this response as reported by the server.
         */
        public long serverDate;

        /**
         * TTL for this record.
         */
        //首次过期时间
        public long ttl;

        /**
         * Soft TTL for this record.
         */
        //第二次过期时间
        public long softTtl;

        /**
         * Immutable response headers as received from server; must be non-null.
         */
        public Map<String, String> responseHeaders = Collections.<String, String>emptyMap();

        /**
         * True if the entry is expired.
         */
        public boolean isExpired() {
            // ttl and softTtl are absolute times in System.currentTimeMillis() units, not
            // durations. Example: stored at 1000 with a 60 s lifetime, ttl is 61000. A ttl of 0 is
            // always expired.
            return this.ttl < System.currentTimeMillis();
        }

        /**
         * True if a refresh is needed from the original data source.
         */
        public boolean refreshNeeded() {
            // Strict less-than: at exactly softTtl no refresh is needed yet. This check does not
            // look at ttl, so the two can be set independently.
            return this.softTtl < System.currentTimeMillis();
        }


        /**
         * Last-Modified for cache coherence.
         */
        public long lastModified;

    }

}
