package kd.bos.gptas.autoact.agent.safepoint;

/**
 * 安全点状态。<br/>
 * the status of safe point.
 */
public enum Status {

    /**
     * 流程运行中。<br/>
     * in running, the path will pause maybe in future.
     */
    RUNNING,
    /**
     * 正在暂停中。<br/>
     * being paused, the paused method hasn't been called.
     */
    PAUSING,
    /**
     * 流程已暂停。<br/>
     * the path has been paused, the paused method have been called.
     */
    PAUSED,
    /**
     * 正在保存安全点。<br/>
     * the saved method hasn't been called.
     */
    SAVING,
    /**
     * 正在停止中。<br/>
     * being stopped, the stopped method hasn't been called.
     */
    STOPPING,
    /**
     * 流程已停止。<br/>
     * the path has been stopped, the stopped method have been called.
     */
    STOPPED

}
