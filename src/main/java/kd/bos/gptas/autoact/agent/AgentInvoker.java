/*
 * Handles every call made on an agent proxy. Object methods run against this handler, and a
 * no-argument __getContext returns the context. Any other call pushes a thread context, polls the
 * session safe point, notifies listeners, runs either the interface's default method or the
 * executor, then notifies the listeners and polls again. An executor call records its input and
 * resets the call chain and safe point on a top-level agent. It then appends a call entry, runs
 * with all tools and stores the output, logging the chain when verbose.
 */
package kd.bos.gptas.autoact.agent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.gptas.autoact.agent.callchain.AgentCall;
import kd.bos.gptas.autoact.agent.callchain.AgentCallChain;
import kd.bos.gptas.autoact.agent.callchain.AgentCallChainImpl;
import kd.bos.gptas.autoact.agent.executor.AgentExecutor;
import kd.bos.gptas.autoact.agent.safepoint.AbstractSafePoint;
import kd.bos.gptas.autoact.log.Logable;
import kd.bos.gptas.autoact.model.Tool;
import kd.bos.gptas.autoact.monitor.Cost;
import kd.bos.gptas.autoact.output.convert.ObjectConverter;

final class AgentInvoker implements InvocationHandler, Logable {

    private static final Object[] EMPTY_ARGS = new Object[0];

    private final AgentContextImpl ctx;
    private final AgentExecutor executor;

    public AgentInvoker(AgentContext ctx) {
        this.ctx = (AgentContextImpl) ctx;
        this.executor = this.ctx.getExecutor();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // equals, hashCode and toString are answered by the handler object itself.
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }

        String methodName = method.getName();

        // __getContext is matched by name only when called without arguments, and it bypasses the
        // listeners and safe points.
        if (args == null || args.length == 0) {
            switch (methodName) {
                case AgentProxy.__GET_CONTEXT:
                    return ctx;
            }
        }
        // Makes this context current for AgentContext.getCurrent(); the finally block restores the
        // previous one, even on exceptions.
        AgentInvokerThreadContext atc = AgentInvokerThreadContext.setup(ctx);
        try {
            ctx.getSession().getSafePoint().poll();
            String agentName = ctx.getAgent().getName();
            logger.info(agentName + "--> " + methodName + ": " + Arrays.toString(args));

            ctx.fireAgentListener(al -> al.onBeforeMethod(method, args, ctx));

            final Object ret;
            // Default interface methods really run, and their result is converted to the declared
            // return type; they skip the executor and the call chain.
            if (method.isDefault()) {
                Object value = DefaultMethodInvoker.invokeDefaultMethod(proxy, method, args);
                ret = ObjectConverter.convert(value, method.getReturnType());
            } else {
                ret = __invoke(methodName, method, args);
            }

            ctx.fireAgentListener(al -> al.onAfterMethod(method, ret, ctx));

            logger.info(agentName + "<-- " + methodName + ": " + ret);

            ctx.getSession().getSafePoint().poll();

            return ret;
        } finally {
            if (atc != null) {
                atc.close();
            }
        }
    }

    private Object __invoke(String methodName, Method method, Object[] args) throws Throwable {
        if (args != null && args.length > 0) {
            // A single argument becomes the input itself; several arguments become the whole
            // array, e.g. (a, b) stores Object[]{a, b}.
            Object input = args.length == 1 ? args[0] : args;
            ctx.getContextVarProvider().setInput(input);
        }
        AgentCallChain cc = ctx.getCallChain();
        // Only a top-level call starts a fresh chain and safe point, so nested agent calls append
        // to the caller's chain.
        if (ctx.getParent() == null) {
            ((AgentCallChainImpl) cc).reset();
            ((AbstractSafePoint) ctx.getSession().getSafePoint()).reset();
        }
        // 附加调用链标识
        AgentCall cm = cc.addAgentCall(ctx.getAgent().getName(), method);

        String className = ctx.getAgent().getAgentClass().getName();

        // Times the whole execution under a key built from the interface and method name.
        try (final Cost cost = Cost.trace("AgentInvoker.invoke." + className + '#' + methodName)) {

            String agentName = ctx.getAgent().getName();
            int level = ctx.getLevel();
            String tag = "level=" + level + ", agent=" + agentName + ", api=" + className + '#' + methodName + ", sessionId=" + ctx.getSession().getSessionId() + ", callSeq=" + cm.getCallSeq() + '\n';
            boolean loggable = ctx.isVerbose() && logger.isInfoEnabled();
            if (loggable) {
                logger.info("[METHOD call \"" + methodName + "\"] " + tag
                        + "args: " + (args == null ? "" : " " + Arrays.asList(args)));
            }
            // Passes an empty array instead of null for no-arg methods, along with the merged tool
            // list and the current call entry.
            Object returnValue = executor.execute(method, args == null ? EMPTY_ARGS : args, ctx.getAllTools(), loggable, cc.getCurrentAgentCall());
            // Stored as the output variable in the context provider.
            ctx.getContextVarProvider().setOutput(returnValue);
            if (loggable) {
                // 打印调用链信息
                if (ctx.getParent() == null) {
                    // The top-level agent logs every recorded call with the tools it used; a
                    // nested agent logs only its own call's tools.
                    StringBuilder msg = new StringBuilder(1024);
                    int i = 0;
                    for (AgentCall tc : cc.getAllAgentCall()) {
                        List<String> logs = tc.getCalledTools().stream().map(Tool::getName).collect(Collectors.toList());
                        msg.append("\n\tlevel=").append(i)
                                .append(", seq=").append(tc.getCallSeq())
                                .append(", enter api=").append(tc.getAgentName()).append('#').append(tc.getMethodName())
                                .append("\n\t\tcall tools=").append(logs);
                        i++;
                    }
                    logger.info("all chains: " + msg);
                } else {
                    List<Tool> tools = cc.getCurrentAgentCall().getCalledTools();
                    List<String> logs = tools.stream().map(Tool::getName).collect(Collectors.toList());
                    logger.info("chains-level-" + level + ": " + logs);
                }
                logger.info("[METHOD return \"" + methodName + "\"] " + tag + returnValue);
            }
            return returnValue;
        }
    }
}
