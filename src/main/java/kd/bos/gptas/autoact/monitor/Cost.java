package kd.bos.gptas.autoact.monitor;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.config.GlobalConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provide a simple mechanism for tracing time cost of a code snippet
 *
 * <h2>Usage</h2>
 *
 * <pre>
 * try (Cost cost = Cost.trace("some name")) {
 *     // here some code to be traced and other codes are unchanged
 * }
 * </pre>
 */
public class Cost implements AutoCloseable {

    private final Logger logger = LoggerFactory.getLogger(GlobalConfig.COST_LOGGER_NAME);

    public static Cost trace(String name) {
        return new Cost(name);
    }

    private final long ts;
    private final String name;

    /**
     * The start time is taken here, so the figure covers everything from trace() until the try
     * block closes.
     */
    private Cost(String name) {
        this.ts = System.currentTimeMillis();
        this.name = name;
    }

    @Override
    public void close() {
        AgentContext ctx = AgentContext.getCurrent();
        // With no agent context the cost is always logged at info; inside a context it is logged
        // only when that context is verbose.
        if ((ctx == null || ctx.isVerbose()) && logger.isInfoEnabled()) {
            long used = System.currentTimeMillis() - ts;
            logger.info(name + " cost " + used + "ms.");
        }
    }
}
