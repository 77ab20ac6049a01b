/*
 * Agent interface configured by web_searcher.json. Its search tool takes one key parameter, and
 * the constants name an engine-type setting with Baidu and Bing values.
 */
package kd.bos.gptas.autoact.tools.websearcher;

import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.def.P;
import kd.bos.gptas.autoact.def.Tool;

/**
 * 智能搜索引擎
 */
@Agent("./web_searcher.json")
public interface WebSearcher {
    // 默认以什么搜索引擎搜索
    String ENGINE_TYPE = "TYPE";
    // 百度搜索引擎
    String ENGINE_TYPE_BAIDU = "Baidu";
    // Bing搜索引擎
    String ENGINE_TYPE_BING = "Bing";

    @Tool
    String search(@P("key") String key);
}
