/*
 * Fallback for a single process: it records no suspended session and knows no owner, so a resume
 * without a local waiter ends in a timeout, and remote resume is refused.
 */
package kd.bos.gptas.autoact.agent.interact;

final class LocalServiceNode implements ServiceNode {

    static final LocalServiceNode INSTANCE = new LocalServiceNode();

    private LocalServiceNode() {
    }

    @Override
    public void setSuspend(String sessionId) {
    }

    @Override
    public String getSuspend(String sessionId) {
        return null;
    }

    @Override
    public void resumeRemote(String nodeId, String sessionId, Object receivedValue) {
        throw new IllegalStateException("Only use by local service node.");
    }

}
