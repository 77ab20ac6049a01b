/*
 * Holds one session's state: an id and a safe point fixed at construction, plus two mutable maps
 * handed directly to callers.
 */
package kd.bos.gptas.autoact.session;

import java.util.HashMap;
import java.util.Map;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.safepoint.SafePoint;
import kd.bos.gptas.autoact.agent.safepoint.SafePointFactory;
import kd.bos.gptas.autoact.util.IDUtil;

class AgentSessionImpl implements AgentSession {
	
	/**
	 * getOptions returns this map itself, so edits by any caller stay in the session.
	 */
	private final Map<String, Object> options = new HashMap<>();
	
	private final Map<String, Object> attributes = new HashMap<>();
	
	private final String sessionId;
	
	private final SafePoint safePoint;
	
	AgentSessionImpl(AgentContext rootContext) {
		this.sessionId = IDUtil.genString();
		// The safe point is built from the root context once per session.
		this.safePoint = SafePointFactory.create(rootContext);
	}

	@Override
	public String getSessionId() {
		return this.sessionId;
	}

	@Override
	public Map<String, Object> getOptions() {
		return this.options;
	}

	@Override
	public Map<String, Object> getAttributes() {
		return this.attributes;
	}

	@Override
	public SafePoint getSafePoint() {
		return this.safePoint;
	}

}
