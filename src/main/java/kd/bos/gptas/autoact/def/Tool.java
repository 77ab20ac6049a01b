/*
 * Marks an agent method as a function, with its name, prompts, run mode, return type, before and
 * after extension tools, input sources and settings, all kept for reading at runtime. The nested
 * builder turns an external tool name into a tool. If the scanner knows the name, it is an @Agent
 * class, the name must contain a dot, and a new agent is built with the given chat model.
 * Otherwise the parent context's external tool builder must supply an instance, and the name must
 * contain no dot. In both cases the new agent's context gets the caller's context as its parent.
 */
package kd.bos.gptas.autoact.def;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Optional;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.AgentContextImpl;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.agent.ExternalToolBuilder;
import kd.bos.gptas.autoact.agent.reflect.AgentReflectInfo;
import kd.bos.gptas.autoact.agent.reflect.AgentScanner;
import kd.bos.gptas.autoact.exception.AgentDefineError;
import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.model.ActionModel;
import kd.bos.gptas.autoact.model.BeforeOrAfterActionModel;
import kd.bos.gptas.autoact.output.ReturnType;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Tool {

    /**
     * （可选）覆盖 Function 名称
     */
    String name() default "";

    /**
     * （可选）使用 LLM 识别描述是否满足此 Function 返回值的提示词
     * @return 提示词
     */
    String[] intentPrompt() default "";

    /**
     * （可选）系统预定义动作，使用 LLM 提取到 UserVars
     * @return 提取动作提示词
     */
    String[] actionPrompt() default "";

    /**
     * （可选）执行模式 (ACTION 单次、REACT循环)
     * @return 执行模式
     */
    ActionModel actionModel() default ActionModel.ACTION;

    /**
     * （可选）调用者返回值提示
     * @return 统一输出模型
     */
    ReturnType returnType() default ReturnType.AUTO;

    /**
     * 是否导出到 Tool
     */
    boolean export() default true;

    /**
     * 该工具动作之前的扩展工具
     * @return 扩展工具数组
     */
    String[] beforeActionTools() default {};

    /**
     * 该工具动作之后的扩展工具
     * @return 扩展工具数组
     */
    String[] afterActionTools() default {};

    /**
     * 前置扩展工具的执行模式，默认FLOW模式依照顺序单次执行，REACT模式结果提供LLM进行依赖循环执行
     * @return 前置扩展工具的执行模式
     */
    BeforeOrAfterActionModel beforeActionModel() default BeforeOrAfterActionModel.FLOW;

    /**
     * 后置扩展工具的执行模式，默认FLOW模式依照顺序单次执行，REACT模式结果提供LLM进行依赖循环执行
     * @return 后置扩展工具的执行模式
     */
    BeforeOrAfterActionModel afterActionModel() default BeforeOrAfterActionModel.FLOW;

    /**
     * 该工具输入来源数据，可以简化动作内容从哪里来的描述
     * @return 输入来源配置
     */
    KV[] input() default {};

    /**
     * 添加 Tool 配置项
     * @return 配置项
     */
    KV[] properties() default {};

    class Builder {
        /**
         * 构建外部工具：优先使用 @Agent 定义的类，否则通过上下文的 ExternalToolBuilder 构建
         */
        public static kd.bos.gptas.autoact.model.Tool buildExternalTool(String toolName, ChatModel chatModel, AgentContext parentContext) {
            // Stays null until one of the two lookup routes produces an instance.
            Object agentInstance = null;
            // A non-null result means the name belongs to a scanned @Agent class, and a null
            // result sends the lookup to the context's builder.
            AgentReflectInfo info = AgentScanner.getAgentReflectInfo(toolName);
            if (info == null) {
                // parentContext is dereferenced here without a null check, so callers must pass
                // one.
                ExternalToolBuilder builder = parentContext.getExternalToolBuilder();
                if (builder != null) {
                    Optional<Object> opt = builder.buildAgentInstance(toolName);
                    if (opt.isPresent()) {
                        agentInstance = opt.get();
                    }
                }
                // This covers both a missing builder and a builder that returns an empty Optional.
                if (agentInstance == null) {
                    throw new AgentDefineError("external tool not found: " + toolName);
                }
                try {
                    // The name check runs after the instance exists, so the rethrown message can
                    // name the built agent's class; for example, a builder-supplied tool named
                    // "a.b" fails here.
                    Agent.Names.checkDefinedBySkillConfig(toolName);
                } catch (AgentDefineError e) {
                    throw new AgentDefineError(e.getMessage() + " @" + Agents.getAgentContext(agentInstance).getAgent().getAgentClass().getName(), e);
                }
            } else {
                try {
                    Agent.Names.checkDefinedByAgentAPI(toolName);
                } catch (AgentDefineError e) {
                    // The agent class name is appended to the message of the error that is thrown
                    // again.
                    throw new AgentDefineError(e.getMessage() + " @" + info.getAgentClass().getName());
                }
                // Builds the agent from its scanned class, with the supplied chat model as its
                // LLM.
                agentInstance = Agents
                        .builder(info.getAgentClass())
                        .llm(chatModel)
                        .build();
            }
            // The cast expects every agent's context to be an AgentContextImpl and throws
            // ClassCastException otherwise; the agent the context holds is returned as the model
            // Tool.
            AgentContextImpl ctx = (AgentContextImpl) Agents.getAgentContext(agentInstance);
            ctx.setParent(parentContext);
            return (kd.bos.gptas.autoact.model.Tool) ctx.getAgent();
        }
    }

}
