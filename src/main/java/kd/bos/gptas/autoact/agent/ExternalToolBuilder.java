/*
 * Produces an agent instance by name, as an Optional that may be empty.
 */
package kd.bos.gptas.autoact.agent;

import java.util.Optional;

public interface ExternalToolBuilder {
    Optional<Object> buildAgentInstance(final String agentName);
}
