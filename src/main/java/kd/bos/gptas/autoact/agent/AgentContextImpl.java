/*
 * Holds the mutable state of one agent instance: the parsed definition, chat model, memory, tools,
 * actions and listeners. buildAgentModel must run before the agent is used; it parses the
 * definition JSON and its refinements, may swap the chat model, and rebuilds the internal and
 * external tool lists. Tools from three sources are merged lazily into one list and a name map
 * whenever _toolsChanged is set. Session, call chain, external tool builder and listeners live on
 * the top-level context, and nested contexts delegate to their parent for them.
 */
package kd.bos.gptas.autoact.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.gptas.autoact.agent.callchain.AgentCallChain;
import kd.bos.gptas.autoact.agent.callchain.AgentCallChainImpl;
import kd.bos.gptas.autoact.agent.executor.AgentExecutor;
import kd.bos.gptas.autoact.agent.listener.AgentListener;
import kd.bos.gptas.autoact.exception.AgentDefineError;
import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.llm.ChatModelFactory;
import kd.bos.gptas.autoact.log.Logable;
import kd.bos.gptas.autoact.memory.ChatMemory;
import kd.bos.gptas.autoact.model.Action;
import kd.bos.gptas.autoact.model.Agent;
import kd.bos.gptas.autoact.model.Tool;
import kd.bos.gptas.autoact.prompt.Prompt;
import kd.bos.gptas.autoact.prompt.var.ContextVarProvider;
import kd.bos.gptas.autoact.prompt.var.MixedVarProvider;
import kd.bos.gptas.autoact.session.AgentSession;
import kd.bos.gptas.autoact.util.JsonUtil;
import kd.bos.gptas.autoact.util.StringUtil;

/**
 * 每个Agent实例维护一个AgentContext对象
 */
public final class AgentContextImpl implements AgentContext, Logable {


    /**
     * Must be an interface, because the agent is exposed through a JDK proxy.
     */
    private final Class<?> agentClass;


    private boolean debugMessageStream = false;
    /**
     * On by default; AgentInvoker logs call details only when this is on and info logging is
     * enabled.
     */
    private boolean verbose = true;

    private ChatModel chatModel;

    /**
     * Set by buildAgentModel and null until then.
     */
    private Prompt prompt;

    private ChatMemory memory;

    private final List<Tool> internalTools = new ArrayList<>();

    private final List<Tool> externalTools = new ArrayList<>();

    /**
     * Tools from addTools and addAgentAsTool; they have the lowest priority when names clash.
     */
    private final List<Tool> userAddedTools = new ArrayList<>();

    /**
     * Constructed with this context; AgentInvoker reuses it for every method call.
     */
    private final AgentExecutor executor = new AgentExecutor(this);

    private Agent agent;

    private final Map<String, Action> actionMap = new HashMap<>();

    /**
     * <pre>
     * 含义：tool发生变化的标志
     * 作用：避免ToolMap的反复构造
     * </pre>
     */
    private boolean _toolsChanged = false;
    /**
     * Cache rebuilt by flushToolsState and read only through getTool and getAllTools.
     */
    private final Map<String, Tool> _toolMap = new HashMap<>();

    /**
     * Replaced, not mutated, on each rebuild, so a list returned earlier by getAllTools keeps its
     * old contents.
     */
    private List<Tool> _allTools = new ArrayList<>();

    private AgentContextImpl parent;

    /**
     * On a top-level context it is created lazily in getSession; setParent copies the parent's
     * session here, but getSession still asks the parent.
     */
    private AgentSession agentSession;

    private ExternalToolBuilder externalToolBuilder;

    private final List<AgentListener> listeners = new ArrayList<>();

    private AgentCallChain callChain;

    AgentContextImpl(Class<?> agentClass) {
        if (!agentClass.isInterface()) {
            throw new AgentDefineError(agentClass.getName() + " is not an interface.");
        }
        this.agentClass = agentClass;
    }

    @Override
    public AgentSession getSession() {
        // Only the top-level context owns the session; nested agents walk up, so the whole call
        // tree shares one session.
        if (parent == null) {
            if (agentSession == null) {
                agentSession = AgentSession.create(this);
            }
            return agentSession;
        }
        return parent.getSession();
    }

    @Override
    public AgentCallChain getCallChain() {
        if (parent == null) {
            if (callChain == null) {
                callChain = new AgentCallChainImpl();
            }
            return callChain;
        }
        return parent.getCallChain();
    }

    @Override
    public int getLevel() {
        // Counts ancestors, e.g. a sub-agent of a sub-agent of a top-level agent returns 2.
        int level = 0;
        AgentContextImpl ctx = this.parent;
        while (ctx != null) {
            level++;
            ctx = ctx.parent;
        }
        return level;
    }

    @Override
    public AgentContext getParent() {
        return parent;
    }

    public void setParent(AgentContext parent) {
        // Setting the same parent again is skipped; the parent must be an AgentContextImpl or the
        // cast fails.
        if (this.parent != parent) {
            this.parent = (AgentContextImpl) parent;
            this.agentSession = parent.getSession();
        }
    }

    public AgentExecutor getExecutor() {
        return executor;
    }

    @Override
    public boolean isVerbose() {
        return verbose;
    }

    @Override
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    @Override
    public boolean isDebugMessageStream() {
        return debugMessageStream;
    }

    @Override
    public void setDebugMessageStream(boolean debugMessageStream) {
        this.debugMessageStream = debugMessageStream;
    }

    @Override
    public ChatModel getChatModel() {
        return chatModel;
    }

    void setChatModel(ChatModel chatModel) {
        this.chatModel = chatModel;
    }

    @Override
    public void setAction(final String name, final Action action) {
        // A later call with the same name replaces the earlier action.
        actionMap.put(name, action);
    }

    @Override
    public Action getAction(String name) {
        return actionMap.get(name);
    }

    public Class<?> getAgentClass() {
        return agentClass;
    }

    /**
     * 包括当前（包括input、output、系统变量）和所有父上下文变量，但不包括子agent上下文变量
     */
    private ContextVarProvider allContextVarProvider = null;

    /**
     * 获取agent级别的上下文变量提供器
     */
    @Override
    public ContextVarProvider getContextVarProvider() {
        if (parent != null) { // 非顶层agent
            // Built once and cached; it mixes this prompt's variables with the parent's provider,
            // so a nested agent also sees its ancestors' variables.
            if (allContextVarProvider == null) {
                allContextVarProvider = new ContextVarProvider(new MixedVarProvider(getPrompt().getVarProvider(),
                        parent.getContextVarProvider()), this);
            }
            return allContextVarProvider;
        } else {
            // Relies on AgentBuilderImpl having wrapped the prompt's provider in a
            // ContextVarProvider.
            return (ContextVarProvider) getPrompt().getVarProvider();
        }
    }

    public Prompt getPrompt() {
        return prompt;
    }

    void buildAgentModel(Prompt prompt, List<Map<String, Object>> refineList) {
        this.prompt = prompt;

        // Index 0 is the base definition parsed from the template; the refinements follow in
        // insertion order, and all are passed to Agent.from.
        List<JSONObject> jsonDefinitions = new ArrayList<>(4);
        jsonDefinitions.add(JsonUtil.parseObject(prompt.getTemplate()));

        for (Map<String, Object> refine : refineList) {
            if (refine instanceof JSONObject) {
                jsonDefinitions.add((JSONObject) refine);
            } else {
                jsonDefinitions.add(new JSONObject(refine));
            }
        }
        agent = Agent.from(agentClass, jsonDefinitions.toArray(new JSONObject[0]));
        // Falls back to the name derived from the interface when the definition has none.
        if (StringUtil.isEmpty(agent.getName())) {
            agent.setName(kd.bos.gptas.autoact.def.Agent.Names.getAgentName(agentClass));
        }
        String llm = agent.getLlm();
        // A non-empty llm in the definition overrides the builder's model, but the model is
        // recreated only when the names differ, e.g. llm a with a current model named a keeps the
        // existing instance.
        if (llm != null && !llm.isEmpty()) {
            if (chatModel == null || !llm.equals(chatModel.name())) {
                setChatModel(ChatModelFactory.get().createModel(llm));
            }
        }

        // Cleared first, so building again replaces the tool lists instead of appending to them.
        internalTools.clear();
        internalTools.addAll(agent.getInternalTools());

        externalTools.clear();
        for (String toolPath : agent.getExternalTools()) {
            // Each external tool is built with the chat model chosen just above, so this loop must
            // follow the llm resolution.
            Tool tool = kd.bos.gptas.autoact.def.Tool.Builder.buildExternalTool(toolPath, chatModel, this);
            externalTools.add(tool);
        }

        // Marks the cache stale, so the next getTool or getAllTools call merges the new lists.
        _toolsChanged = true;
    }

    @Override
    public Agent getAgent() {
        return agent;
    }

    @Override
    public ChatMemory getMemory() {
        return memory;
    }

    @Override
    public void setMemory(ChatMemory memory) {
        this.memory = memory;
    }

    @Override
    public List<Tool> getInternalTools() {
        return Collections.unmodifiableList(internalTools);
    }

    @Override
    public List<Tool> getExternalTools() {
        return Collections.unmodifiableList(externalTools);
    }

    @Override
    public Tool getTool(String name) {
        flushToolsState();
        return _toolMap.get(name);
    }

    /**
     * 将其它agent作为工具
     */
    @Override
    public void addAgentAsTool(Object agentInstance) {
        // The other agent's definition becomes a tool through asTool and ranks with the user-added
        // tools.
        userAddedTools.add(Agents.getAgentContext(agentInstance).getAgent().asTool());
        _toolsChanged = true;
    }

    @Override
    public void addTools(Tool... tools) {
        // A null array is ignored, but null elements inside it are not filtered out.
        if (tools != null) {
            userAddedTools.addAll(Arrays.asList(tools));
            _toolsChanged = true;
        }
    }

    @Override
    public List<Tool> getAllTools() {
        flushToolsState();
        return Collections.unmodifiableList(_allTools);
    }

    @Override
    public ExternalToolBuilder getExternalToolBuilder() {
        // Only the top-level context stores the builder; nested contexts read and write it through
        // the parent chain.
        if (parent == null) {
            return externalToolBuilder;
        } else {
            return parent.getExternalToolBuilder();
        }
    }

    void setExternalToolBuilder(ExternalToolBuilder externalToolBuilder) {
        if (parent == null) {
            this.externalToolBuilder = externalToolBuilder;
        } else {
            parent.setExternalToolBuilder(externalToolBuilder);
        }
    }

    @Override
    public List<AgentListener> getAgentListeners() {
        if (parent == null) {
            return Collections.unmodifiableList(listeners);
        } else {
            return parent.getAgentListeners();
        }
    }

    /**
     * 监听器只保存在顶层agent，子agent添加时转交给顶层agent
     */
    void addAgentListener(AgentListener... listeners) {
        // Null arrays and null entries are skipped.
        if (parent == null) {
            if (listeners != null) {
                for (AgentListener listener : listeners) {
                    if (listener != null) {
                        this.listeners.add(listener);
                    }
                }
            }
        } else {
            parent.addAgentListener(listeners);
        }
    }

    private void flushToolsState() {
        if (_toolsChanged) {
            List<Tool> tools = new ArrayList<>(16);
            Set<String> nameSet = new HashSet<>(16);
            // The merge order sets the priority: internal, then external, then user-added. A tool
            // whose name was already seen is logged and dropped, e.g. an internal and a user tool
            // both named search leave only the internal one.
            for (Tool tool : internalTools) {
                if (nameSet.add(tool.getName())) {
                    tools.add(tool);
                } else {
                    logger.warn("Duplicate internal tool name #" + tool.getName() + ", will use the first defined.");
                }
            }
            for (Tool tool : externalTools) {
                if (nameSet.add(tool.getName())) {
                    tools.add(tool);
                } else {
                    logger.warn("Duplicate external tool name #" + tool.getName() + ", will use the first defined.");
                }
            }
            for (Tool tool : userAddedTools) {
                if (nameSet.add(tool.getName())) {
                    tools.add(tool);
                } else {
                    logger.warn("Duplicate user added tool name #" + tool.getName() + ", will use the first defined.");
                }
            }
            // The map is refilled from the deduplicated list, so each name maps to the tool kept
            // in _allTools.
            _toolMap.clear();
            for (Tool tool : tools) {
                _toolMap.put(tool.getName(), tool);
            }

            _allTools = tools;
            _toolsChanged = false;
        }
    }

    public void fireAgentListener(Consumer<AgentListener> listenerConsumer) {
        // Listeners come from the top-level context, so events from any agent in the tree reach
        // every registered listener, in the order they were registered.
        List<AgentListener> listeners = getAgentListeners();
        if (!listeners.isEmpty()) {
            for (AgentListener listener : listeners) {
                listenerConsumer.accept(listener);
            }
        }
    }
}
