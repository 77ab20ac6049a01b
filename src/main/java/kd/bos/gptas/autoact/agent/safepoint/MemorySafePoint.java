package kd.bos.gptas.autoact.agent.safepoint;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.exception.AgentInteractException;

/**
 * 基于内存的安全点实现，重启系统后原安全点数据均丢失且不可恢复。<br/>
 * A memory-based safe point implementation. After restarting the system,
 * the original safe point data will be lost and cannot be recovered.
 */
public class MemorySafePoint extends AbstractSafePoint {

    private final AtomicInteger savingIdSeq = new AtomicInteger();
    /**
     * Plain HashMap, written by poll on the executing thread.
     */
    private final Map<Long, SafePointData> dataMap = new HashMap<>();
    private final Object pauseLock = new Object();
    /**
     * Volatile so that pause, stop and save requests from other threads are seen by the polling
     * thread.
     */
    private volatile Status status = Status.RUNNING;
    private long savingId;

    protected MemorySafePoint(AgentContext agentContext) {
        setAgentContext(agentContext);
    }

    @Override
    public long save() {
        // Only marks the request; the data is written at the next poll. Ids start at 0 and rise by
        // one per call.
        // The id is written before the volatile status, so a poll that sees SAVING sees this id.
        savingId = savingIdSeq.getAndIncrement();
        status = Status.SAVING;
        return savingId;
    }

    @Override
    public void restore(long savePointId) {
        assert status == Status.RUNNING;
        throw new UnsupportedOperationException();
    }

    @Override
    public void pause() {
        status = Status.PAUSING;
    }

    @Override
    public void resume() {
        // Must hold the lock that pollPause waits on; notify wakes that waiting thread.
        synchronized (pauseLock) {
            assert status == Status.PAUSED;
            status = Status.RUNNING;
            pauseLock.notify();
        }
    }

    @Override
    public void stop() {
        status = Status.STOPPING;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public SafePointData getData(long savePointId) {
        return dataMap.get(savePointId);
    }

    @Override
    public void poll() {
        // Called by the executing thread at points where it may pause, stop or save. RUNNING,
        // PAUSED and STOPPED do nothing.
        switch (status) {
            case PAUSING:
                pollPause();
                break;
            case STOPPING:
                pollStop();
                break;
            case SAVING:
                pollSave();
                break;
            default:
                break;
        }
    }

    private void pollPause() {
        synchronized (pauseLock) {
            try {
                // 暂停中
                status = Status.PAUSED;
                pauseLock.wait();
            } catch (InterruptedException e) {
                // An interrupt while paused surfaces as a RuntimeException, and the status stays
                // PAUSED.
                throw new RuntimeException("safe point interrupted on paused", e);
            }
        }
    }

    private void pollStop() {
        assert status == Status.STOPPING;
        status = Status.STOPPED;
        // Stopping unwinds the executing thread with this exception.
        throw new AgentInteractException("stop agent");
    }

    private void pollSave() {
        // 将保存安全点相关数据
        status = Status.RUNNING;

        // 执行保存安全点后序操作
        SafePointData data = new SafePointData(savingId);
        dataMap.put(savingId, data);
        throw new UnsupportedOperationException("save safe point");
    }

    @Override
    public void reset() {
        // Drops all saved data. savingIdSeq keeps counting, so ids are not reused.
        dataMap.clear();
        status = Status.RUNNING;
    }

}
