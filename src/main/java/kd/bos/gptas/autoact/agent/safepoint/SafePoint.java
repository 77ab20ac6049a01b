package kd.bos.gptas.autoact.agent.safepoint;

/**
 * 安全点接口，用以实现执行安全的保存、恢复、暂停、继续和结束操作。<br/>
 * the safe point interface, to implement safe save, restore, pause, resume and stop operations.
 */
public interface SafePoint {

    /**
     * 保存安全点。<br/>
     * Save a safe point.
     *
     * @return the savePointId of this saved safe point.
     */
    long save();

    /**
     * 恢复到指定安全点，恢复到安全点需确保无任务执行中且无恢复节点正在排队。<br/>
     * Restore to the specified safe point, it is necessary to ensure that there
     * are no tasks being executed and no recovery nodes are in the queue.<br/>
     *
     * @param savePointId the id of safe point target.
     */
    void restore(long savePointId);

    /**
     * 暂停执行。<br/>
     * Pausing the executing.
     */
    void pause();

    /**
     * 继续执行。<br/>
     * Resuming the executing.
     */
    void resume();

    /**
     * 停止执行。<br/>
     * Stopping the executing.
     */
    void stop();

    /**
     * Poll the safe point, handling a pending pause, stop or save.<br/>
     * 轮询安全点，处理待执行的暂停、停止或保存。
     */
    void poll();

    /**
     * 获取流程状态。<br/>
     * Get the status of this agent executing.
     *
     * @return the status
     */
    Status getStatus();

    /**
     * Gets data.
     *
     * @param savePointId the id of safe point.
     * @return the data
     */
    SafePointData getData(long savePointId);

}
