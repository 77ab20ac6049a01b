/*
 * Defines a session handle with an id, option and attribute maps, and a safe point; create builds
 * the package-private implementation from a root context.
 */
package kd.bos.gptas.autoact.session;

import java.util.Map;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.safepoint.SafePoint;

public interface AgentSession {
	
	static AgentSession create(AgentContext rootContext) {
		return new AgentSessionImpl(rootContext);
	}
	
	String getSessionId();
	
	Map<String, Object> getOptions();
	
	Map<String, Object> getAttributes();
	
	SafePoint getSafePoint();
}
