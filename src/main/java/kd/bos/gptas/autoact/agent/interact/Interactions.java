/*
 * Connects an agent that is waiting for user input with the input tool that supplies it. askInput
 * runs the tool on a pooled daemon thread and parks the caller on a per-call lock, kept by session
 * id in a shared map, until resume delivers an answer or the configured timeout passes. resume
 * finds the waiting lock locally, or forwards the answer to the node that ServiceNode recorded
 * when the session waits elsewhere.
 */
package kd.bos.gptas.autoact.agent.interact;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.AgentContextImpl;
import kd.bos.gptas.autoact.config.GlobalConfig;
import kd.bos.gptas.autoact.exception.AgentDefineError;
import kd.bos.gptas.autoact.exception.AgentInteractTimeout;
import kd.bos.gptas.autoact.log.Logable;
import kd.bos.gptas.autoact.model.Action;
import kd.bos.gptas.autoact.model.Tool;
import kd.bos.gptas.autoact.util.Pair;

public class Interactions implements Logable {

    /**
     * Maps a session id to a pair of wait lock and answer; the value is the lock itself until an
     * answer arrives.
     */
    private static Map<String, Pair<Object, Object>> threadMap = new ConcurrentHashMap<>();
    private static AtomicInteger seq = new AtomicInteger();
    /**
     * With no core threads and a SynchronousQueue, each submit hands off to an idle thread or
     * starts a new one, up to 200, beyond which submit is rejected; idle threads end after 60
     * seconds.
     */
    private static ExecutorService es = new ThreadPoolExecutor(0, 200, 60L, TimeUnit.SECONDS
            , new SynchronousQueue<>(), r -> {
        Thread t = new Thread(r);
        t.setName("AutoAct-Interaction-" + seq.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    /**
     * Runs the input tool on a pool thread and blocks the caller until the answer arrives,
     * possibly from another service node through resume. The value given to resume is returned.
     */
    public static Object askInput(String inputTool, String inputDesc, AgentContext ctx) throws Exception {
        Tool tool = ctx.getTool(inputTool);
        if (tool == null){
            throw new AgentDefineError("Input tool " + inputTool + " not define.");
        }
        final String sessionId = ctx.getSession().getSessionId();
        // Assumes the context is an AgentContextImpl, whose executor supplies the input tool's
        // action.
        Action action = ((AgentContextImpl) ctx).getExecutor().getToolAction(tool);
        final CountDownLatch cdThread = new CountDownLatch(1);
        final Object lock = new Object();
        final AtomicReference<Exception> failure = new AtomicReference<>();
        // The worker waits on the latch, which the caller counts down only while holding the lock,
        // so the worker's later synchronized resume runs only after the caller has registered the
        // session and released the lock by waiting, and the answer cannot be lost.
        es.submit(() -> {
            logger.info("Interactions submitted: " + sessionId);
            cdThread.await();
            logger.info("Interactions executing: " + sessionId);
            try (InteractThreadContext itx = InteractThreadContext.setup(ctx)) {
                // Blocks this worker until the input tool returns the user's answer.
                Object ret = action.act("Please input " + inputDesc + ":");
                synchronized (lock) {
                    logger.info("Interactions resuming: " + sessionId);
                    resume(sessionId, ret, false);
                    logger.info("Interactions resumed: " + sessionId);
                }
                return ret;
            } catch (Exception e) {
                // A failing input tool wakes the caller at once, which throws this failure.
                synchronized (lock) {
                    failure.set(e);
                    lock.notify();
                }
                throw e;
            }
        });

        Object received;
        synchronized (lock) {
            cdThread.countDown();
            logger.info("Interactions suspend: " + sessionId);
            try {
                received = suspend(sessionId, lock);
            } catch (AgentInteractTimeout e) {
                // Example: the tool throws, so the worker stores the failure and notifies; the
                // caller wakes with no answer, suspend reports a timeout, and the stored failure
                // is thrown instead.
                throw failure.get() != null ? failure.get() : e;
            }
        }
        logger.info("Interactions finished: " + sessionId);
        return received;
    }

    private static Object suspend(String sessionId, Object lock) throws InterruptedException {
        // Records this node as owner of the session, so that a resume arriving at another node can
        // be forwarded here.
        ServiceNode.get().setSuspend(sessionId);
        // The lock stands as the value until resume stores the answer, which may be null.
        Pair<Object, Object> pair = new Pair<>(lock, lock);
        threadMap.put(sessionId, pair);
        try {
            // wait releases the lock until a notify or the timeout; an unchanged value afterwards
            // means no answer came.
            lock.wait(GlobalConfig.getAgentInteractionTimeout());
            if (pair.getValue() == lock) {
                throw new AgentInteractTimeout("Agent interact timeout(sessionId:" + sessionId + ").");
            }
            return pair.getValue();
        } catch (InterruptedException e) {
            throw new AgentInteractTimeout("Agent interact timeout(sessionId:" + sessionId + ").");
        } finally {
            // The entry is removed on every exit, so a later resume finds no local waiter.
            threadMap.remove(sessionId);
        }
    }

    public static void resume(String sessionId, Object receivedValue, boolean callByRemoteNode) {
        Pair<Object, Object> pair = threadMap.get(sessionId);
        // With no local waiter, a forwarded call stops here and is not forwarded again; otherwise
        // the answer goes to the node recorded for the session, or a timeout is thrown when none
        // is known.
        if (pair == null) {
            if (callByRemoteNode){
                throw new AgentInteractTimeout("Agent interact has timeout(sessionId:" + sessionId + ").");
            }
            ServiceNode sn = ServiceNode.get();
            String nodeId = sn.getSuspend(sessionId);
            if (nodeId == null){
                throw new AgentInteractTimeout("Agent interact has timeout(sessionId:" + sessionId + ").");
            }
            sn.resumeRemote(nodeId, sessionId, receivedValue);
        } else {
            // Sets the answer and wakes the waiter under the lock it waits on; the worker thread
            // already holds this lock and simply re-enters it.
            synchronized (pair.getKey()) {
                pair.setValue(receivedValue);
                pair.getKey().notify();
            }
        }
    }

}
