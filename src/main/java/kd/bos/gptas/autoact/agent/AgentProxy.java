/*
 * Every agent proxy also implements this interface, which gives access to its context and an input
 * hook for chained calls.
 */
package kd.bos.gptas.autoact.agent;

public interface AgentProxy {

    String __GET_CONTEXT = "__getContext";
    String __INPUT__ = "__input__";
    String __OUTPUT__ = "__output__";

    AgentContext __getContext();

    /**
     * 用于链式调用时的数据传递
     */
    <R, P> R __input__(P input);
}
