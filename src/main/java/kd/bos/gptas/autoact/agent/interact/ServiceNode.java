/*
 * Lets suspended sessions be recorded and resumed across service nodes; get uses the
 * implementation loaded through the service loader, or the local fallback when none is registered.
 */
package kd.bos.gptas.autoact.agent.interact;

import kd.bos.gptas.autoact.util.SPISingletonLoader;

public interface ServiceNode {

    static ServiceNode get(){
        ServiceNode sn = SPISingletonLoader.loadSingle(ServiceNode.class);
        return sn == null ? LocalServiceNode.INSTANCE : sn;
    }

    /*
     * 本服务节点挂起方法，记录session
     */
    void setSuspend(String sessionId);

    /*
     * 查找session关联的服务节点
     */
    String getSuspend(String sessionId);

    /*
     * 调用指定服务节点恢复会话
     */
    void resumeRemote(String nodeId, String sessionId, Object receivedValue);

}
