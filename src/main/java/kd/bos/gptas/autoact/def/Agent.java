package kd.bos.gptas.autoact.def;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.bos.gptas.autoact.exception.AgentDefineError;
import kd.bos.gptas.autoact.model.ActionModel;
import kd.bos.gptas.autoact.model.BeforeOrAfterActionModel;
import kd.bos.gptas.autoact.output.ReturnType;
import kd.bos.gptas.autoact.util.StringUtil;

/**
 * 表示这个类是一个 Agent、Function 或 Skill。 <br/>
 * 导出的 Function 的参数可以使用如 {@link P} 、{@link KV} 等标注项
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Agent {

    /**
     * （可选）Agent 模型路径，以 ./ 开头时相对于 Agent 类所在的包
     * @return 路径
     */
    String value() default "";

    /**
     * Agent 对应的应用ID
     * @return 应用id
     */
    String appId() default "";

    /**
     * （可选）使用 LLM 识别描述是否满足此 Function 返回值的提示词
     * @return 提示词
     */
    String[] intentPrompt() default "";

    /**
     * （可选）使用 LLM 识别提示词提取变量到 Function 参数的提示词
     * @return 提示词
     */
    String[] systemPrompt() default "";

    /**
     * （可选）覆盖默认的模型名称
     * @return llm的名称
     */
    String llm() default "";

    /**
     * （可选）执行模式：默认ReAct
     * @return 执行模式
     */
    ActionModel actionModel() default ActionModel.REACT;

    /**
     * （可选）调用者返回值提示
     * @return 返回值类型
     */
    ReturnType returnType() default ReturnType.AUTO;

    /**
     * （可选）动作函数名称，直接指定要执行的动作为Function
     * @return 动作函数名称
     */
    String action() default "";

    /**
     * （可选）默认的动作函数名称，当用户输入无法投递有效工具时，提示由什么动作处理
     * @return 默认工具名称
     */
    String defaultTool() default "";
    String defaultAction() default "";

    /**
     * 动作的前置扩展工具（不与外部交互），支持包含 . 字符为完全限定类名
     * @return 前置扩展工具名称
     */
    String[] beforeActionTools() default {};

    /**
     * 动作的后置扩展工具（不与外部交互），支持包含 . 字符为完全限定类名
     * @return 后置扩展工具名称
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
     * （可选）外部依赖工具，包含 . 字符的为 @Agent 类名，否则为技能配置名称
     * @return 外部工具名称
     */
    String[] externalTools() default {};

    /**
     * 添加 Tool 配置项
     * @return 配置项
     */
    KV[] properties() default {};


    class Paths {

        /**
         * 解析Agent的Class可能存在的相对路径
         * @param agent Agent的注解
         * @param cls Agent类
         * @return 如果有路径，返回当前类同目录的路径
         */
        public static String get(Agent agent, Class<?> cls) {
            // Only classes annotated with @Agent can be resolved, so a null annotation is
            // rejected.
            if (agent == null) throw new IllegalArgumentException(
                    cls.getName() + "is not an agent class cause without annotation: " + Agent.class.getName());

            String modelPath = agent.value();
            // An absent model path yields an empty string rather than null.
            if (StringUtil.isEmpty(modelPath)) {
                return "";
            }

            // 支持相对路径
            modelPath = modelPath.trim();
            // A "./" prefix is relative to the agent's package. For example, class a.b.C with
            // "./m.json" resolves to "/a/b/m.json". Any other path is returned trimmed but
            // otherwise unchanged.
            if (modelPath.startsWith("./")) {
                return '/' + cls.getPackage().getName().replace('.', '/') + '/' + modelPath.substring(2);
            }
            return modelPath;
        }

    }

    class Names {

        /**
         * The fully qualified class name always contains a dot for classes in a named package, so
         * it passes checkDefinedByAgentAPI.
         */
        public static String getAgentName(Class<?> agentCls) {
            return agentCls.getName();
        }

        public static boolean definedByAgentAPI(String name) {
            return name.indexOf('.') != -1;
        }

        public static boolean definedBySkillConfig(String name) {
            return name.indexOf('.') == -1;
        }

        /**
         * Throws AgentDefineError when the name lacks a dot.
         */
        public static void checkDefinedByAgentAPI(String name) {
            if (!definedByAgentAPI(name)) {
                throw new AgentDefineError("The name of agent defined by @Agent must include dot char.: " + name);
            }
        }

        /**
         * Throws AgentDefineError when the name contains a dot.
         */
        public static void checkDefinedBySkillConfig(String name) {
            if (!definedBySkillConfig(name)) {
                throw new AgentDefineError("The name of agent defined by skill config cannot contain a dot: " + name);
            }
        }

    }

}
