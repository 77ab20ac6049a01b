/*
 * Static factories create agent builders for an interface type, turning a variable map into a
 * provider, while helpers unwrap an agent proxy object to read its context or pass it input.
 */
package kd.bos.gptas.autoact.agent;

import java.util.Collections;
import java.util.Map;

import kd.bos.gptas.autoact.prompt.var.MapVarProvider;
import kd.bos.gptas.autoact.prompt.var.VarProvider;

public interface Agents {
    static AgentBuilder<ChatBot> chatBotBuilder() {
        return builder(ChatBot.class);
    }

    static <T> AgentBuilder<T> builder(final Class<T> serviceClass) {
        return builder(serviceClass, Collections.emptyMap());
    }

    /**
     * The single-argument overload arrives here with an empty map rather than null, so the builder
     * still gets a provider.
     */
    static <T> AgentBuilder<T> builder(final Class<T> serviceClass, final Map<String, Object> varMap) {
        return builder(serviceClass, new MapVarProvider(varMap));
    }

    static <T> AgentBuilder<T> builder(final Class<T> serviceClass, final VarProvider varProvider) {
        return new AgentBuilderImpl<>(serviceClass, varProvider);
    }

    /**
     * Any object that is not an AgentProxy, null included, raises IllegalArgumentException.
     */
    static AgentContext getAgentContext(final Object agentObject) {
        if (agentObject instanceof AgentProxy) {
            return ((AgentProxy) agentObject).__getContext();
        }
        throw new IllegalArgumentException(agentObject + " is not an agent object.");
    }

    /**
     * R and P are inferred from the call site.
     */
    static <R, P> R callAgent(final Object agentObject, final P input) {
        if (!(agentObject instanceof AgentProxy)) {
            throw new IllegalArgumentException(agentObject + " is not an agent object.");
        }
        return ((AgentProxy) agentObject).__input__(input);
    }
}
