/*
 * Picks the constant of the given enum whose name equals the model text, ignoring case, and throws
 * OutputParseException when none does.
 */
package kd.bos.gptas.autoact.output.parser;

import java.util.Arrays;

import kd.bos.gptas.autoact.exception.OutputParseException;
import kd.bos.gptas.autoact.output.AbstractOutputParser;

/**
 * 枚举类型解析器
 * <p>
 * 解析模型返回类型为固定枚举类型的问题，解析出来的结果为枚举类型中的固定一个选项
 *
 */
public final class EnumParser extends AbstractOutputParser<Enum> {

    private final Class<? extends Enum> enumClass;

    public EnumParser(Class<? extends Enum> enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    public Enum parse(String text) {
        // Text is compared as given, so surrounding spaces or a trailing newline make every match
        // fail.
        for (Enum em : enumClass.getEnumConstants()) {
            if (em.name().equalsIgnoreCase(text)) {
                return em;
            }
        }
        throw new OutputParseException(text + " is not an enum value of " + enumClass.getName());
    }

    @Override
    public String outputFormatPrompt(String modelName) {
        // Arrays.toString lists the constants' toString values, e.g. [RED, GREEN].
        return "\nYou must answer strictly in one of " + Arrays.toString(enumClass.getEnumConstants()) + ".";
    }
}
