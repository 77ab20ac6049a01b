/*
 * Converts a value to a target class, first by the plain rules in ObjectConverter. When those
 * throw ClassCastException, it asks the context's chat model to restate the value in the target's
 * format and parses the reply with a POJOParser.
 */
package kd.bos.gptas.autoact.output.convert;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.log.Logable;
import kd.bos.gptas.autoact.output.parser.POJOParser;
import kd.bos.gptas.autoact.prompt.Prompt;

/**
 * LLM assistant object converter
 */
public class LLMConverter implements Logable {

    public static <T> T convert(Object value, Class<T> toType, AgentContext ctx) {
        try {
            // Only ClassCastException leads to the model; for example convert("abc",
            // Integer.class) fails in Integer.parseInt with NumberFormatException, which
            // propagates unchanged.
            return ObjectConverter.convert(value, toType);
        } catch (ClassCastException e) {
            // Single values are shown as plain text and compound values as JSON, each in a fenced
            // block ahead of the format instructions.
            String dataDescription;
            if(InvokeDataType.isSingleValue(value, false)) {
                dataDescription = "```html\n" + InvokeDataType.singleValueToString(value);
            } else {
                dataDescription = "```json\n" + JSONObject.toJSONString(value);
            }
            POJOParser<T> parser = new POJOParser<>(toType);
            String prompt = Prompt.builder()
                    .add(dataDescription + "\n```\n")
                    .add(parser.outputFormatPrompt(ctx.getChatModel().name()))
                    .build(Collections.emptyMap()).getContent();
            boolean loggable = ctx.isVerbose() && logger.isInfoEnabled();
            if(loggable) {
                logger.info("[CONVERTING]" + prompt + "\n-->" + toType.getName());
            }
            String text = ctx.getChatModel().generate(prompt).getResult().getMessage();
            if(loggable) {
                logger.info("[CONVERTED]" + text);
            }
            return parser.parse(text);
        }
    }

}
