/*
 * Describes a single-argument action whose result and argument types are found by reflection on
 * the implementing class. Both lookups scan the class's public methods for the non-bridge act
 * taking one parameter. The action type defaults to METHOD.
 */
package kd.bos.gptas.autoact.model;

import java.lang.reflect.Method;

import kd.bos.gptas.autoact.def.ToolAction;

public interface Action<R, P> {

  @ToolAction
  R act(P p);

  default ActionType getActionType() {
    return ActionType.METHOD;
  }

  default Class<?> getReturnType() {
    // getMethods order is unspecified. With generics, a bridge act(Object) may sit beside the
    // typed act, so bridges are skipped.
    final Method[] ms = getClass().getMethods();
    // Scans from the last method. For example, an act(String) returning Integer gets a bridge
    // Object act(Object) beside it, and both match on name and count. Skipping the bridge yields
    // Integer.
    for (int i = ms.length - 1; i >= 0; i--) {
      final Method method = ms[i];
      if (method.getName().equals("act") && method.getParameterCount() == 1 && !method.isBridge()) {
        return method.getReturnType();
      }
    }
    throw new RuntimeException("bug: should not go here!");
  }

  default Class<?> getParameterType() {
    final Method[] ms = getClass().getMethods();
    // Same scan as getReturnType, but returns the single parameter's type.
    for (int i = ms.length - 1; i >= 0; i--) {
      final Method method = ms[i];
      if (method.getName().equals("act") && method.getParameterCount() == 1 && !method.isBridge()) {
        return method.getParameterTypes()[0];
      }
    }
    throw new RuntimeException("bug: should not go here!");
  }

}
