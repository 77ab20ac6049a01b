/*
 * Returns the model text exactly as received, with no trimming or code-fence extraction, through
 * one shared instance.
 */
package kd.bos.gptas.autoact.output.parser;

import kd.bos.gptas.autoact.output.AbstractOutputParser;

/**
 * 字符串类型解析器
 * <p>
 * 返回原字符串
 *
 */
public final class StringParser extends AbstractOutputParser<String> {

    public static final StringParser INSTANCE = new StringParser();

    private StringParser() {
    }

    @Override
    public String parse(String text) {
        return text;
    }
}
