/*
 * Adapts a Map to VarProvider by reading and writing the given map directly, so changes made
 * through set, setAll or clear and changes the caller makes to the map are seen by both.
 */
package kd.bos.gptas.autoact.prompt.var;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MapVarProvider implements VarProvider {
    /**
     * Prompt.getContent uses this shared instance when no provider is given.
     */
    public static final MapVarProvider EMPTY = new MapVarProvider(new HashMap<>());

    private final Map<String, Object> varMap;

    public MapVarProvider(Map<String, Object> varMap) {
        this.varMap = varMap;
    }

    @Override
    public boolean containsKey(String key) {
        return varMap.containsKey(key);
    }

    @Override
    public Set<String> keySet() {
        return varMap.keySet();
    }

    @Override
    public Object get(String key) {
        // Returns null both for absent keys and for keys mapped to null. MixedVarProvider uses
        // containsKey to tell the two apart.
        return varMap.get(key);
    }

    protected void set(String key, Object value) {
        varMap.put(key, value);
    }

    @Override
    public boolean isEmpty() {
        return varMap.isEmpty();
    }

    public void clear() {
        varMap.clear();
    }

    public void setAll(Map<String, Object> all) {
        varMap.putAll(all);
    }

    @Override
    public String toString() {
        return varMap.toString();
    }
}
