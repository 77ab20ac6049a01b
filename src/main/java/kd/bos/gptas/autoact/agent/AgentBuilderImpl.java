/*
 * Collects agent settings into an AgentContextImpl and, on build(), fills in defaults, resolves
 * the agent definition JSON and returns a dynamic proxy for the agent interface. Most setters
 * forward straight to the context. The definition path and the refine maps stay here until
 * build(). build() must set the chat model before loading the definition, because the loader picks
 * the file variant by the model's name. The proxy routes every call to an AgentInvoker over the
 * same context.
 */
package kd.bos.gptas.autoact.agent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.gptas.autoact.agent.listener.AgentListener;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.llm.ChatModelFactory;
import kd.bos.gptas.autoact.memory.ChatMemory;
import kd.bos.gptas.autoact.memory.MaxWindowChatMemory;
import kd.bos.gptas.autoact.model.Action;
import kd.bos.gptas.autoact.model.AgentImpl;
import kd.bos.gptas.autoact.model.Tool;
import kd.bos.gptas.autoact.prompt.Prompt;
import kd.bos.gptas.autoact.prompt.loader.PromptLoader;
import kd.bos.gptas.autoact.prompt.var.ContextVarProvider;
import kd.bos.gptas.autoact.prompt.var.MapVarProvider;
import kd.bos.gptas.autoact.prompt.var.VarProvider;
import kd.bos.gptas.autoact.util.StringUtil;

/**
 * agent构造器<br/>
 * <br/>
 * 构造流程：<br/>
 * 1、llm -> （若空则）获取默认的llm<br/>
 * 2、记忆 -> （若空则）创建默认的记忆<br/>
 * 3、变量提供器 -> 使用构造参数传入的变量提供器，若不存在则创建空map变量提供器<br/>
 * 4、加载模型定义json，并解析该json（模型json+refine json） -> 得到agent定义<br/>
 * 5、获取agent定义中的 llm 配置，若存在 则创建模型<br/>
 * 6、agent定义自带的内置工具 + 外置工具 = 定义的工具集<br/>
 * 7、[定义工具] + 构造参数中添加的工具 = 最终工具集<br/>
 * 8、生成代理类并构造<br/>
 */
@SuppressWarnings({"unchecked"})
final class AgentBuilderImpl<T> implements AgentBuilder<T> {

    // Shared with the proxy's AgentInvoker, so the state set here is the state the agent runs
    // with.
    private final AgentContextImpl ctx;

    // Refinement maps, applied after the base definition in the order they were added.
    private final List<Map<String, Object>> refineList = new ArrayList<>();
    // Starts as the path derived from the interface's Agent annotation; model() replaces it, and
    // an empty value makes build() use a name-only definition.
    private String modelPath;

    // May stay null until build(), which then substitutes an empty map provider.
    private VarProvider agentVarProvider;

    public AgentBuilderImpl(Class<T> agentClass, VarProvider agentScopeVarProvider) {
        // The context constructor throws AgentDefineError when agentClass is not an interface, so
        // a wrong class fails here before any setter runs.
        ctx = new AgentContextImpl(agentClass);
        agentVarProvider = agentScopeVarProvider;
        Agent agent = agentClass.getAnnotation(Agent.class);
        modelPath = Agent.Paths.get(agent, agentClass);
    }

    @Override
    public T build() {
        // Fills the model only when llm() was not called; an llm entry in the definition can still
        // replace it in buildAgentModel.
        if (ctx.getChatModel() == null) {
            llm(ChatModelFactory.get().createDefaultModel());
        }
        if (ctx.getMemory() == null) {
            memory(new MaxWindowChatMemory());
        }
        if (agentVarProvider == null) {
            agentVarProvider = new MapVarProvider(new HashMap<>());
        }
        // The wrapper is required: for a top-level agent, AgentContextImpl.getContextVarProvider
        // casts the prompt's provider to ContextVarProvider.
        agentVarProvider = new ContextVarProvider(agentVarProvider, ctx);
        String template;
        if (StringUtil.isEmpty(modelPath)) {
            String name = Agent.Names.getAgentName(ctx.getAgentClass());
            // With no definition path, the template holds only the name, e.g. an agent named Foo
            // gives {"name":"Foo"}.
            template = "{\"name\":\"" + name + "\"}";
        } else {
            // Needs the chat model resolved above; the model's name selects which alternative of
            // the file is loaded.
            template = PromptLoader.get().loadAlternative(modelPath, ctx.getChatModel().name());
        }
        // Parses the template plus the refinements into the agent definition and tools; this must
        // run before the proxy is created, because the proxy reads ctx.getAgent().
        ctx.buildAgentModel(new Prompt(template, agentVarProvider), refineList);
        // The proxy implements both the agent interface and AgentProxy, so the result can be cast
        // to AgentProxy to reach __getContext. The definition then gets a back-reference to this
        // proxy.
        Object agentInstance = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                new Class[]{ctx.getAgent().getAgentClass(), AgentProxy.class}, new AgentInvoker(ctx));
        ((AgentImpl) ctx.getAgent()).setAgentInstance((AgentProxy) agentInstance);
        return (T) agentInstance;
    }

    @Override
    public AgentBuilder<T> verbose(boolean verbose) {
        ctx.setVerbose(verbose);
        return this;
    }

    @Override
    public AgentBuilder<T> debugMessageStream(boolean debugMessageStream) {
        ctx.setDebugMessageStream(debugMessageStream);
        return this;
    }

    @Override
    public AgentBuilder<T> llm(ChatModel chatModel) {
        ctx.setChatModel(chatModel);
        return this;
    }

    @Override
    public AgentBuilder<T> model(String modelPath) {
        this.modelPath = modelPath;
        return this;
    }

    @Override
    public AgentBuilder<T> memory(ChatMemory memory) {
        ctx.setMemory(memory);
        return this;
    }

    @Override
    public AgentBuilder<T> tools(Tool... tools) {
        ctx.addTools(tools);
        return this;
    }

    @Override
    public AgentBuilder<T> refine(Map<String, Object> agentModel) {
        // Only stored here; the map takes effect at build(), where a map that is not a JSONObject
        // is wrapped in one.
        refineList.add(agentModel);
        return this;
    }

    @Override
    public AgentBuilder<T> agentAsTool(Object agentInstance) {
        // The given agent's context is looked up through Agents.getAgentContext and its definition
        // is added as a user-level tool.
        ctx.addAgentAsTool(agentInstance);
        return this;
    }

    @Override
    public AgentBuilder<T> action(String name, Action action) {
        ctx.setAction(name, action);
        return this;
    }

    @Override
    public AgentBuilder<T> externalToolBuilder(ExternalToolBuilder externalToolBuilder) {
        // For a nested context, the builder is stored on the top-level context instead.
        ctx.setExternalToolBuilder(externalToolBuilder);
        return this;
    }

    @Override
    public AgentBuilder<T> addAgentListeners(AgentListener... listeners) {
        ctx.addAgentListener(listeners);
        return this;
    }
}
