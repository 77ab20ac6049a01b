/*
 * Variable source keyed by string. getByExpression layers dotted property access and indexed
 * access over the plain lookups through VarUtil.
 */
package kd.bos.gptas.autoact.prompt.var;

import java.util.Set;

import kd.bos.gptas.autoact.exception.GetVarExpressionException;

public interface VarProvider {
    boolean containsKey(String key);

    Set<String> keySet();

    Object get(String key);

    boolean isEmpty();

    default Object getByExpression(String exp) throws GetVarExpressionException {
        return VarUtil.getByExpression(this, exp);
    }
}
