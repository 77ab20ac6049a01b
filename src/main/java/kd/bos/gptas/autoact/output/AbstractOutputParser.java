/*
 * Supplies each parser's format instructions from a per-model JSON resource, keyed by the simple
 * name of the concrete parser's runtime class. The resource for a model is loaded and parsed once,
 * then kept in a static map shared by all subclasses. A model with no resource gets an empty
 * object cached, so every lookup for that model yields an empty string.
 */
package kd.bos.gptas.autoact.output;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.gptas.autoact.log.Logable;
import kd.bos.gptas.autoact.util.JsonUtil;
import kd.bos.gptas.autoact.util.Resources;

public abstract class AbstractOutputParser<T> implements OutputParser<T>, Logable {

    private static final String RESOURCE_OUTPUT_FORMAT_PROMPT = "output_format_prompt.json";

    private static final Map<String, JSONObject> pmap = new ConcurrentHashMap<>();

    private static JSONObject getParserPromptJsonObject(String modelName) {
        JSONObject ret = pmap.get(modelName);
        if(ret == null) {
            String template = Resources.loadAlternative(RESOURCE_OUTPUT_FORMAT_PROMPT, modelName, AbstractOutputParser.class);
            if (template != null) {
                ret = JsonUtil.parseObject(template);
            } else {
                ret = new JSONObject();
            }
            pmap.put(modelName, ret);
        }
        return ret;
    }

    @Override
    public String outputFormatPrompt(String modelName) {
        JSONObject json = getParserPromptJsonObject(modelName);
        String ret = json.getString(getClass().getSimpleName());
        return ret == null ? "" : ret;
    }

}
