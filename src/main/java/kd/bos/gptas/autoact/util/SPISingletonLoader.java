/*
 * Looks up service implementations through ServiceLoader and caches the instances per service
 * class, so later calls return the same objects. A lock per class keeps concurrent first calls
 * from loading twice, while different classes can load in parallel.
 */
package kd.bos.gptas.autoact.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SPI SERVICE 加载器(单例)
 */
public final class SPISingletonLoader {
    private SPISingletonLoader() {}

    private static Map<Class<?>, List<Object>> singletonMap = new ConcurrentHashMap<>();
    private static Map<Class<?>, Object> singletonLockMap = new ConcurrentHashMap<>();

    public static <T> List<T> load(Class<T> spiCls) throws IllegalArgumentException {
        return load(spiCls, false);
    }

    public static <T> T loadSingle(Class<T> spiCls) throws IllegalArgumentException {
        List<T> list = load(spiCls, true);
        return list.isEmpty() ? null : list.get(0);
    }

    private static <T> List<T> load(Class<T> spiCls, boolean single) {
        // Fast path: a cached list is returned without taking a lock.
        List<Object> ret = singletonMap.get(spiCls);
        if(ret == null) {
            Object lock = singletonLockMap.computeIfAbsent(spiCls, cls -> new Object());
            synchronized(lock) {
                // Checked again under the lock because another thread may have filled the entry
                // while this one waited.
                ret = singletonMap.get(spiCls);
                if(ret == null) {
                    ret = new ArrayList<>();
                    final ServiceLoader<T> sl = ServiceLoader.load(spiCls);
                    final Iterator<T> iter = sl.iterator();
                    while(iter.hasNext()) {
                        ret.add(iter.next());
                    }
                    // Stored only once the list is complete; an empty result is cached too.
                    singletonMap.put(spiCls, ret);
                }
            }
        }
        // This runs on every call, so loadSingle keeps failing for a class that has several
        // providers.
        if(single && ret.size() > 1) {
            throw new IllegalArgumentException("Found multi-spi implements: " + spiCls.getName() + "->" + ret);
        }
        // noinspection unchecked
        return Collections.unmodifiableList((List<T>) ret);
    }
}
