/*
 * A LinkedHashMap in access order that drops its least recently used entry once it holds more than
 * cacheSize entries.
 */
package kd.bos.gptas.autoact.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCacheMap<K,V> extends LinkedHashMap<K,V> {

    private static final long serialVersionUID = 3126734408279148318L;

    private int cacheSize;

    private float loadFactor;

    /**
     * 初始缓冲容量大小
     */
    public LRUCacheMap(int cacheSize){
        this(cacheSize, 0.5f);
    }

    public LRUCacheMap(int cacheSize, float loadFactor){
        // The true flag orders entries by access, so a get also refreshes an entry.
        super(cacheSize, loadFactor, true);
        this.cacheSize = cacheSize;
        this.loadFactor = loadFactor;
    }

    /**
     * 如果map中的元素个数超过cacheSize,则剔除最早引用的那个key
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> e){

        // Checked after each insert: with cacheSize 2, adding a third key removes the key used
        // longest ago.
        return size()>cacheSize;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public float getLoadFactor() {
        return loadFactor;
    }
}
