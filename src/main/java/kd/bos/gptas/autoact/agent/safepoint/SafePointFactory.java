package kd.bos.gptas.autoact.agent.safepoint;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.util.SPILoader;

/**
 * 安全点工厂，默认返回基于内存的安全点。<br/>
 * the safe point factory, return {@link MemorySafePoint} default.
 */
public final class SafePointFactory {

    /**
     * 创建安全点实例，默认返回基于内存的安全点。<br/>
     * Create a safe point for {@link MemorySafePoint} by default.
     *
     * @param ctx the context of agent execution
     * @return the safe point.
     */
    public static SafePoint create(AgentContext ctx) {
        // An SPI-provided implementation takes priority over the memory default.
        SafePoint sp = SPILoader.loadSingle(SafePoint.class);
        if (sp != null) {
            // Only AbstractSafePoint subclasses receive the context.
            if (sp instanceof AbstractSafePoint) {
                ((AbstractSafePoint) sp).setAgentContext(ctx);
            }

            return sp;
        }

        // Fallback: a new memory safe point for each call.
        return new MemorySafePoint(ctx);
    }

}
