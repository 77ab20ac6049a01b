/*
 * Search action whose URL prefix points at the Bing China search page and ends at the q= query
 * parameter.
 */
package kd.bos.gptas.autoact.tools.websearcher;

import kd.bos.gptas.autoact.agent.AgentContext;

/**
 * Bing搜索
 */
public class BingSearchAction extends AbstractSearchAction {
    public BingSearchAction(AgentContext agentContext) {
        super(agentContext);
    }

    @Override
    protected String getSearchURL() {
        return "https://cn.bing.com/search?q=";
    }
}
