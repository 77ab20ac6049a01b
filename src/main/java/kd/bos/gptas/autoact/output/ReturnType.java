/*
 * Names the kinds of output a tool may declare, obtained either from a configured name or from a
 * Java class.
 */
package kd.bos.gptas.autoact.output;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.gptas.autoact.message.MessageStream;

public enum ReturnType {

    AUTO,
    VOID,
    OBJECT,
    LIST,
    SET,
    MAP,
    STRING,
    NUMBER,
    BOOLEAN,
    DATE,
    JAVASCRIPT,
    TYPESCRIPT,
    KINGSCRIPT,
    REFINED_TASK;

    /**
     * Null means AUTO; otherwise the name is upper-cased before lookup, so "list" gives LIST, and
     * an unknown name makes valueOf throw IllegalArgumentException.
     */
    public static ReturnType of(String returnType) {
        if(returnType == null) return ReturnType.AUTO;
        return ReturnType.valueOf(returnType.toUpperCase());
    }

    /**
     * Checks run in order, and unmatched classes, including enums, arrays, Character and the
     * primitives byte and char, become OBJECT; this method never returns AUTO, the three script
     * kinds or REFINED_TASK.
     */
    public static ReturnType from(Class<?> cls) {
        if(cls == void.class) {
            return VOID;
        } else if(cls == String.class || MessageStream.class.isAssignableFrom(cls)) {
            return STRING;
        } else if(Number.class.isAssignableFrom(cls) || cls == short.class || cls == int.class || cls == float.class || cls == double.class || cls == long.class) {
            return NUMBER;
        } else if(cls == Boolean.class || cls == boolean.class) {
            return BOOLEAN;
        } else if(Date.class.isAssignableFrom(cls)) {
            return DATE;
        } else if(List.class.isAssignableFrom(cls)) {
            return LIST;
        } else if(Set.class.isAssignableFrom(cls)) {
            return SET;
        } else if(Map.class.isAssignableFrom(cls)) {
            return MAP;
        } else {
            return OBJECT;
        }
    }

}
