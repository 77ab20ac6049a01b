/*
 * Merges providers into one view in which the first provider, in array order, that contains a key
 * supplies the value, even when that value is null. Earlier providers therefore shadow later ones.
 * keySet unions every provider's keys, and isEmpty is true only when each provider is empty.
 */
package kd.bos.gptas.autoact.prompt.var;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MixedVarProvider implements VarProvider {
    protected final VarProvider[] providers;

    public MixedVarProvider(VarProvider... providers) {
        this.providers = providers;
    }

    @Override
    public boolean containsKey(String key) {
        for (VarProvider provider : providers) {
            if (provider.containsKey(key)) return true;
        }
        return false;
    }

    @Override
    public Set<String> keySet() {
        Set<String> set = new HashSet<>();
        for (VarProvider provider : providers) set.addAll(provider.keySet());
        return set;
    }

    @Override
    public Object get(String key) {
        for (VarProvider provider : providers) {
            if (provider.containsKey(key)) {
                // Because the test is containsKey rather than a non-null get, a key mapped to null
                // in an early provider hides a non-null value in a later one.
                return provider.get(key);
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        for (VarProvider provider : providers) {
            if (!provider.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        Map<String, Object> map = new HashMap<>(1);
        for (String key : keySet()) {
            // get is used here, so each key shows the value from the provider that shadows the
            // others.
            map.put(key, get(key));
        }
        return map.toString();
    }
}
