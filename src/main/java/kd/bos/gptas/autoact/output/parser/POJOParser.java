/*
 * Maps a model reply to an object of the given class. The content of a json code block is used
 * when the reply has one, otherwise the whole reply is, and fastjson binds it through JsonUtil.
 */
package kd.bos.gptas.autoact.output.parser;

import com.alibaba.fastjson.JSONException;

import kd.bos.gptas.autoact.exception.NoScriptCodeBlockException;
import kd.bos.gptas.autoact.exception.OutputParseException;
import kd.bos.gptas.autoact.output.AbstractOutputParser;
import kd.bos.gptas.autoact.util.JsonUtil;

/**
 * 对象类型解析器
 * <p>
 * 解析模型返回的JSON（可在json代码块中），解析出来的结果为指定类型的对象
 *
 */
public class POJOParser<T> extends AbstractOutputParser<T> {

    private final Class<T> pojoClass;

    public POJOParser(Class<T> pojoClass) {
        this.pojoClass = pojoClass;
    }

    @Override
    public T parse(String text) {
        // No json code block means the reply itself is treated as the JSON.
        try {
            text = CodeBlockExtractor.extractFirst("json", text);
        } catch (NoScriptCodeBlockException ignored) {
        }
        try {
            return JsonUtil.parseObject(text.trim(), pojoClass);
        } catch (JSONException e) {
            throw new OutputParseException("Return json format error(not a " + pojoClass.getName() + "): " + text, e);
        }
    }
}
