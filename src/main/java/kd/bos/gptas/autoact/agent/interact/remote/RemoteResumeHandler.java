package kd.bos.gptas.autoact.agent.interact.remote;

import kd.bos.gptas.autoact.agent.interact.Interactions;

/**
 * 恢复的远程处理器，接收用户输入并恢复输入。<br/>
 * <p>remote resume handler, receive user input and resume input.</p>
 */
public class RemoteResumeHandler {

    /**
     * Name of the remote method this handler answers.
     */
    static final String METHOD = "resume";

    public static void resume(String sessionId, Object receivedValue) {
        // Passes the received value on unchanged, with the flag set to true.
        Interactions.resume(sessionId, receivedValue, true);
    }

    private RemoteResumeHandler() {
    }

}
