/*
 * Turns model text into a Date through one shared ObjectConverter.DateConverter; with a private
 * constructor, INSTANCE is how callers get the parser.
 */
package kd.bos.gptas.autoact.output.parser;

import java.util.Date;

import kd.bos.gptas.autoact.output.AbstractOutputParser;
import kd.bos.gptas.autoact.output.convert.ObjectConverter;

/**
 * 日期类型解析器
 * <p>
 * 解析模型返回类型为日期类型的问题，按 ObjectConverter 的日期规则解析
 *
 */
public final class DateParser extends AbstractOutputParser<Date> {

    public static final DateParser INSTANCE = new DateParser();

    private static final ObjectConverter.DateConverter CONVERTER = new ObjectConverter.DateConverter();

    private DateParser() {
    }

    @Override
    public Date parse(String text) {
        // Whatever the converter returns or throws for unparsable text reaches the caller
        // unchanged.
        return CONVERTER.convert(text);
    }
}
