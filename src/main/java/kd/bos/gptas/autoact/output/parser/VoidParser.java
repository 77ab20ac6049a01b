/*
 * Ignores the model text and always returns null, so the reply is discarded, with one shared
 * instance exposed as INSTANCE.
 */
package kd.bos.gptas.autoact.output.parser;

import kd.bos.gptas.autoact.output.AbstractOutputParser;

/**
 * 空白类型解析器
 * <p>
 * 解析模型返回类型为空白类型的问题，解析出来的结果为空白类型
 *
 */
public final class VoidParser extends AbstractOutputParser<Object> {

    public static final VoidParser INSTANCE = new VoidParser();

    private VoidParser() {
    }

    @Override
    public Object parse(String text) {
        return null;
    }
}
