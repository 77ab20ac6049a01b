/*
 * Turns model text into a collection. A json fenced block is used when present, and text with no
 * fence is parsed whole because the missing-block exception is swallowed. Either a JSON array or a
 * one-key object wrapping an array is handed to the subclass's to method.
 */
package kd.bos.gptas.autoact.output.parser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;

import kd.bos.gptas.autoact.exception.NoScriptCodeBlockException;
import kd.bos.gptas.autoact.exception.OutputParseException;
import kd.bos.gptas.autoact.output.AbstractOutputParser;
import kd.bos.gptas.autoact.util.JsonUtil;

public abstract class AbstractCollectionParser<T extends Collection> extends AbstractOutputParser<T> {
  @Override
  public T parse(String text) {
    try {
      text = CodeBlockExtractor.extractFirst("json", text);
    } catch (NoScriptCodeBlockException ignored) {
    }

    if (text.startsWith("{")) {
      JSONObject jsonObject = JsonUtil.parseObject(text);
      // Any other object is rejected, whether it has no keys or several, e.g. {"a":[1],"b":[2]}.
      if (jsonObject.keySet().size() == 1) {
        return to(jsonObject.getJSONArray(jsonObject.keySet().iterator().next()));
      }
      throw new OutputParseException("Return json format error(not an array): " + text);
    }

    return to(JsonUtil.parseArray(text));
  }

  abstract T to(JSONArray jsonArray);
}
