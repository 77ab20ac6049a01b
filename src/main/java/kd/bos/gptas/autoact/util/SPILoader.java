/*
 * Finds service implementations through ServiceLoader and returns them as an unmodifiable list.
 * Each call creates fresh instances and caches nothing.
 */
package kd.bos.gptas.autoact.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * SPI SERVICE 加载器
 */
public final class SPILoader {
    private SPILoader() {}

    public static <T> List<T> load(Class<T> spiCls) throws IllegalArgumentException {
        return load(spiCls, false);
    }

    public static <T> T loadSingle(Class<T> spiCls) throws IllegalArgumentException {
        List<T> list = load(spiCls, true);
        // Returns null when no implementation is registered; more than one throws
        // IllegalArgumentException.
        return list.isEmpty() ? null : list.get(0);
    }

    private static <T> List<T> load(Class<T> spiCls, boolean single) {
        final List<T> ret = new ArrayList<>();
        final ServiceLoader<T> sl = ServiceLoader.load(spiCls);
        final Iterator<T> iter = sl.iterator();
        while(iter.hasNext()) {
            ret.add(iter.next());
        }
        // The list is built before this check, so every provider is instantiated even when the
        // call then fails.
        if(single && ret.size() > 1) {
            throw new IllegalArgumentException("Found multi-spi implements: " + spiCls.getName() + "->" + ret);
        }
        return Collections.unmodifiableList(ret);
    }
}
