/*
 * Base class for search tools: each subclass supplies only an engine URL prefix. This class keeps
 * the context's chat model, reports the SEARCHER action type and has act return the key unchanged.
 */
package kd.bos.gptas.autoact.tools.websearcher;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.def.ToolAction;
import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.model.Action;
import kd.bos.gptas.autoact.model.ActionType;

/**
 * 抽象站内搜索
 */
public abstract class AbstractSearchAction implements Action<String, String> {

    /**
     * 上下文中的大模型
     */
    private final ChatModel chatModel;

    public AbstractSearchAction(AgentContext agentContext) {
        this.chatModel = agentContext.getChatModel();
    }

    @Override
    public ActionType getActionType() {
        return ActionType.SEARCHER;
    }

    @ToolAction
    @Override
    public String act(String key) {
        return key;
    }

    /**
     * 搜索引擎
     * @return URL地址
     */
    protected abstract String getSearchURL();
}
