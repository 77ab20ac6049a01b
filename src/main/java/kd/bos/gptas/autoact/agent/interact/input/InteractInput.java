package kd.bos.gptas.autoact.agent.interact.input;

/**
 * 交互输入接口，实现该接口的类用于获取用户输入。
 * <p>The interact input interface.</p>
 */
public interface InteractInput {

    /**
     * 获取用户输入。
     * <p>get user input.</p>
     *
     * @param msg 提示信息 prompt message
     * @return 用户输入 user input
     * @throws Exception 可能抛出的异常 exception may be thrown
     */
    Object askFor(String msg) throws Exception;

}
