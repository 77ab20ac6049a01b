/*
 * Parses model text as a BigDecimal, so "3.50" keeps its scale of 2, while text with spaces, words
 * or thousands separators throws NumberFormatException.
 */
package kd.bos.gptas.autoact.output.parser;

import java.math.BigDecimal;

import kd.bos.gptas.autoact.output.AbstractOutputParser;

/**
 * 数字类型解析器
 * <p>
 * 解析模型返回类型为数字类型的问题，解析出来的结果为数字类型
 *
 */
public final class NumberParser extends AbstractOutputParser<Number> {

    public static final NumberParser INSTANCE = new NumberParser();

    private NumberParser() {
    }

    @Override
    public Number parse(String text) {
        return new BigDecimal(text);
    }
}
