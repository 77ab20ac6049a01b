package kd.bos.gptas.autoact.agent.reflect;

import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.gptas.autoact.model.Agent;
import kd.bos.gptas.autoact.model.AgentImpl;
import kd.bos.gptas.autoact.util.JsonUtil;
import kd.bos.gptas.autoact.util.StringUtil;

/**
 * The agent reflect info.
 * <p>agent反射信息</p>
 */
public final class AgentReflectInfo {

    /**
     * Immutable summary of an agent definition; all fields are set once in the constructor.
     */
    private final Class<?> agentCls;
    private final String appId;
    private final String name;
    private final String prompt;
    private final String defineString;

    /**
     * Instantiates a new Agent info.
     *
     * @param agentCls     the agent cls
     * @param appId        the app id
     * @param name         the name
     * @param prompt       the prompt
     * @param defineString the define string
     */
    public AgentReflectInfo(Class<?> agentCls, String appId, String name, String prompt, String defineString) {
        this.agentCls = agentCls;
        this.appId = appId;
        this.name = name;
        this.prompt = prompt;
        this.defineString = defineString;
    }

    /**
     * Gets agent class.
     *
     * @return the agent class
     */
    public Class<?> getAgentClass() {
        return agentCls;
    }

    /**
     * Gets app id.
     *
     * @return the app id
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets prompt.
     *
     * @return the prompt
     */
    public String getPrompt() {
        return prompt;
    }

    /**
     * Gets define string.
     *
     * @return the define string
     */
    public String getDefineString() {
        return defineString;
    }

    @Override
    public String toString() {
        if (!StringUtil.isEmpty(appId)) {
            // With appId "app1" and name "foo" this returns "[app1] foo". When appId is empty, it
            // returns just the name.
            return '[' + appId + "] " + name;
        }

        return name;
    }

    /**
     * From agent model.
     *
     * @param agent the agent
     * @return the AgentReflectInfo
     */
    public static AgentReflectInfo from(Agent agent) {
        // The system prompt takes precedence. The intent prompt is used only when the system
        // prompt is empty.
        String prompt = agent.getSystemPrompt();
        if (StringUtil.isEmpty(prompt)) {
            prompt = agent.getIntentPrompt();
        }

        // The cast requires the agent to be an AgentImpl; any other implementation throws
        // ClassCastException. The define string is the pretty-printed JSON of its map.
        String defineString = JsonUtil.toJSONString(((AgentImpl) agent).toMap(), SerializerFeature.PrettyFormat);
        return new AgentReflectInfo(agent.getAgentClass(), agent.getAppId(), agent.getName(), prompt, defineString);
    }

}
