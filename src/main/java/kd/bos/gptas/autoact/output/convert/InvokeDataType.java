package kd.bos.gptas.autoact.output.convert;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * <p> Java Invoke return data value or parameters type: Object
 * <ul>
 *    <li>real-type: single value or compound object</li>
 *    <li>concepts: Java Object -- sometimes use JSON Value instead</li>
 * </ul>
 */
public class InvokeDataType {

    /**
     * Java Object to string, arrays are rendered element by element
     * @param value Java Object
     * @return string form of the value
     */
    public static String singleValueToString(Object value) {
        // Arrays of any element type, primitives included, are read reflectively and rendered
        // recursively: int[][] {{1, 2}, {3}} gives "[[1, 2], [3]]". Anything else, null included,
        // goes through String.valueOf.
        if(value != null && value.getClass().isArray()) {
            int len = Array.getLength(value);
            StringBuilder buf = new StringBuilder(1024);
            buf.append('[');
            for(int i = 0; i < len; i++) {
                if(i > 0) {
                    buf.append(", ");
                }
                buf.append(singleValueToString(Array.get(value, i)));
            }
            buf.append(']');
            return buf.toString();
        }
        return String.valueOf(value);
    }

    /**
     * Single value verify
     * @param value value to check
     * @param includeListAndSet whether list & set can be used as a single value
     * @return true if the value is a single value
     */
    public static boolean isSingleValue(Object value, boolean includeListAndSet) {
        // null counts as a single value, so LLMConverter renders it as text rather than JSON.
        if(value == null) {
            return true;
        }
        Class<?> cls = value.getClass();
        // Strings and arrays are always single values. Maps and other objects never are, and lists
        // or sets are only when includeListAndSet is true.
        if(String.class == cls || cls.isArray()) {
            return true;
        }
        if(Number.class.isAssignableFrom(cls) || short.class == cls || int.class == cls || long.class == cls
            || float.class == cls || double.class == cls || byte.class == cls) {
            return true;
        }
        if(Boolean.class.isAssignableFrom(cls) || boolean.class == cls) {
            return true;
        }
        if(Date.class.isAssignableFrom(cls)) {
            return true;
        }
        if(includeListAndSet && (List.class.isAssignableFrom(cls) || Set.class.isAssignableFrom(cls))) {
            return true;
        }
        return false;
    }

}
