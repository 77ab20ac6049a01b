/*
 * Hands out one SimpleDateFormat per thread and pattern, kept in a per-thread map inside an LRU
 * map keyed by thread.
 */
package kd.bos.gptas.autoact.util;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class DateUtil {

    /**
     * 获取线程相关的，指定格式的SimpleDateFormat
     * @param dateFormatPattern: 日期格式{@link SimpleDateFormat}
     * @return 指定格式的线程相关的SimpleDateFormat
     */
    public static SimpleDateFormat getDateFormat(String dateFormatPattern) {
        Thread t = Thread.currentThread();
        Map<String, SimpleDateFormat> map;
        // LRUCacheMap 非线程安全，需同步访问
        synchronized(thSDFMap) {
            map = thSDFMap.get(t);
            if(map == null) {
                map = thSDFMap.computeIfAbsent(t, k -> new HashMap<>());
            }
        }
        // Only the current thread uses this inner map, so it is read outside the lock.
        return map.computeIfAbsent(dateFormatPattern, k -> new SimpleDateFormat(k));
    }

    /**
     * Holds up to 2048 threads; beyond that, the least recently used thread loses its formatters.
     */
    private static final Map<Thread, Map<String, SimpleDateFormat>> thSDFMap = new LRUCacheMap<>(2048);
}
