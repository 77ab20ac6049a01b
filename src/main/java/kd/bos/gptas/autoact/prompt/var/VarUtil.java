/*
 * Resolves expressions such as "out1.out2[1][2].name" against a VarProvider. An exact key match is
 * tried first. Otherwise the expression is peeled from its end recursively: trailing indexes are
 * applied to arrays or Lists, and a trailing ".name" is read from the parent object through
 * reflection or as a Map key. A bare unknown name returns null, while a null parent or element, a
 * non-indexable value or an unknown property throws GetVarExpressionException.
 */
package kd.bos.gptas.autoact.prompt.var;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kd.bos.gptas.autoact.exception.GetVarExpressionException;

final class VarUtil {
    static Object getByExpression(VarProvider vp, String exp) {
        // Checking the exact key first lets flat keys containing dots or brackets, such as
        // "tool1.input1", resolve without any parsing.
        if (!vp.containsKey(exp)) {
            int p2 = exp.lastIndexOf('.');
            // The first index after the last dot, so "a[0].b[1]" reads a[0].b, then [1].
            int p1 = exp.indexOf('[', p2 + 1);
            // 支持类似out1.out2[1][2].name这样的结构。
            // out1.out2内含多维数组。
            if (p1 != -1 && (p2 == -1 || p1 > p2)) {
                // For "a.b[1][2]": p2=1 and p1=3, so property is "a.b" and arrayDef is "[1][2]".
                // The parent is resolved recursively and then indexed.
                String arrayDef = exp.substring(p1);
                String property = exp.substring(0, p1);
                Object ret = getByExpression(vp, property);
                // A base key that exists with a null value is reported the same way as a missing
                // one.
                if (ret == null) {
                    throw new GetVarExpressionException("Var not found: " + exp);
                }
                return getArrayPropertyValue(ret, property, arrayDef, exp);
            } else if (p2 == -1) { // abc
                // A bare unknown name yields null rather than an exception, so Prompt falls back
                // to the default or to "null".
                return null;
            } else { // abc.xyz
                // For "a[0].b" there is no bracket after the dot, so parentKey "a[0]" is resolved
                // through the array branch first, and "b" is then read from the result.
                String property = exp.substring(p2 + 1); // xyz
                String parentKey = exp.substring(0, p2); // abc
                Object parentObject = getByExpression(vp, parentKey);
                if (parentObject == null) {
                    throw new GetVarExpressionException("Var not found: " + exp);
                }
                return getObjectProperty(parentObject, property);
            }
        }
        return vp.get(exp);
    }

    private static Object getArrayPropertyValue(Object ret, String property, String arrayDef, String exp) {
        // "[1][2]" splits into "", "1]" and "2]". The empty first piece is skipped and "]" is
        // stripped before parsing. A non-numeric index throws NumberFormatException, and an
        // out-of-range index throws the array or list's own bounds exception.
        for (String seg : arrayDef.split("\\[")) {
            if (seg.isEmpty()) continue;
            seg = seg.replace("]", "");
            if (ret == null) {
                // The check runs before each step, so with "a[0][1]", where a[0] is null, the
                // error names the base property "a".
                throw new GetVarExpressionException(property + " is null: " + exp);
            }
            if (ret.getClass().isArray()) {
                ret = Array.get(ret, Integer.parseInt(seg));
            } else if (ret instanceof List<?>) {
                ret = ((List<?>) ret).get(Integer.parseInt(seg));
            } else {
                throw new GetVarExpressionException(property + " is not an array or list: " + exp);
            }
        }
        return ret;
    }

    private static Object getObjectProperty(Object parentObject, String property) {
        // Lookup order is Xyz(), then getXyz(), then isXyz(), then any public no-arg method whose
        // name matches case-insensitively, then a public field, then a Map key. The first hit is
        // returned even if its value is null.
        Class<?> cls = parentObject.getClass();
        try {
            String uProperty = property;
            // Only the first character is upper-cased, so "name" becomes "Name".
            if (uProperty.isEmpty()) uProperty = uProperty.toUpperCase();
            else uProperty = Character.toUpperCase(uProperty.charAt(0)) + uProperty.substring(1);

            String name = uProperty;
            try {
                // Xyz
                Method method = cls.getMethod(name);
                method.setAccessible(true);
                return method.invoke(parentObject);
            } catch (NoSuchMethodException e1) {
                // getXyz
                name = "get" + uProperty;
                try {
                    Method method = cls.getMethod(name);
                    method.setAccessible(true);
                    return method.invoke(parentObject);
                } catch (NoSuchMethodException e2) {
                    // isXyz
                    name = "is" + uProperty;
                    try {
                        Method method = cls.getMethod(name);
                        method.setAccessible(true);
                        return method.invoke(parentObject);
                    } catch (NoSuchMethodException e3) {
                        // 无参
                        for (Method method : cls.getMethods()) {
                            if (method.getParameterCount() == 0) {
                                name = method.getName();
                                if (name.equalsIgnoreCase(property)
                                        || name.equalsIgnoreCase("is" + property)
                                        || name.equalsIgnoreCase("get" + property)) {
                                    method.setAccessible(true);
                                    return method.invoke(parentObject);
                                }
                            }
                        }
                        try {
                            // 字段
                            Field field = cls.getField(property);
                            field.setAccessible(true);
                            return field.get(parentObject);
                        } catch (NoSuchFieldException e4) {
                            if (parentObject instanceof Map) {
                                // A missing key returns null here instead of throwing.
                                return ((Map<?, ?>) parentObject).get(property);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any reflective failure, including an exception thrown by the invoked getter, is
            // wrapped into GetVarExpressionException.
            throw new GetVarExpressionException(e);
        }
        // Reached only when no method or field matches and the parent is not a Map.
        throw new GetVarExpressionException("\"" + property + "\" not found in " + parentObject + ".");
    }
}
