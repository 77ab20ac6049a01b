/*
 * Search action whose URL prefix points at Baidu with UTF-8 input and ends at the wd= query
 * parameter.
 */
package kd.bos.gptas.autoact.tools.websearcher;

import kd.bos.gptas.autoact.agent.AgentContext;

/**
 * 百度搜索
 */
public class BaiduSearchAction extends AbstractSearchAction {
    public BaiduSearchAction(AgentContext agentContext) {
        super(agentContext);
    }

    @Override
    protected String getSearchURL() {
        return "https://www.baidu.com/s?ie=UTF-8&wd=";
    }
}
