/*
 * Maps model text to a Boolean with Boolean.valueOf, so only "true" in any letter case gives true
 * and anything else, null included, gives false.
 */
package kd.bos.gptas.autoact.output.parser;

import kd.bos.gptas.autoact.output.AbstractOutputParser;

/**
 * 布尔类型解析器
 * <p>
 * 解析模型返回类型为布尔类型的问题，解析出来的结果为布尔类型
 *
 */
public final class BooleanParser extends AbstractOutputParser<Boolean> {

    public static final BooleanParser INSTANCE = new BooleanParser();

    private BooleanParser() {
    }
    @Override
    public Boolean parse(String text) {

        return Boolean.valueOf(text);
    }
}
