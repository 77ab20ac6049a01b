package kd.bos.gptas.autoact.output.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONException;

import kd.bos.gptas.autoact.exception.NoScriptCodeBlockException;
import kd.bos.gptas.autoact.exception.OutputParseException;
import kd.bos.gptas.autoact.message.BufferedMessageStream;
import kd.bos.gptas.autoact.model.ActionModel;
import kd.bos.gptas.autoact.output.convert.ObjectConverter;

/** The rules of the output parsers and of ObjectConverter. */
class ParserRulesTest {

    public static class Person {
        public String name;
    }

    @Test
    void parsersOnGoodAndBadReplies() {
        assertEquals(List.of(1, 2), ListParser.INSTANCE.parse("Here:\n```json\n[1,2]\n```"));
        assertEquals(List.of("a"), ListParser.INSTANCE.parse("{\"items\":[\"a\"]}"));
        assertThrows(OutputParseException.class, () -> ListParser.INSTANCE.parse("{\"a\":[1],\"b\":[2]}"));
        assertEquals(Map.of("a", 1), MapParser.INSTANCE.parse("{\"a\":1}"));
        assertThrows(JSONException.class, () -> MapParser.INSTANCE.parse("```json\n{\"a\":1}\n```"));
        assertEquals(new BigDecimal("3.5"), NumberParser.INSTANCE.parse("3.5"));
        assertThrows(NumberFormatException.class, () -> NumberParser.INSTANCE.parse("many"));
        assertFalse(BooleanParser.INSTANCE.parse("yes"));
        assertEquals(ActionModel.CHAT, new EnumParser(ActionModel.class).parse("chat"));
        assertThrows(OutputParseException.class, () -> new EnumParser(ActionModel.class).parse("talk"));
        assertEquals("Tom", new POJOParser<>(Person.class).parse("```json\n{\"name\":\"Tom\"}\n```").name);
        assertThrows(OutputParseException.class, () -> new POJOParser<>(Person.class).parse("[1]"));
        assertEquals(ObjectConverter.convert("2026-12-17 08:30:00", Date.class), DateParser.INSTANCE.parse("2026-12-17 08:30:00"));
        assertThrows(IllegalArgumentException.class, () -> DateParser.INSTANCE.parse("someday"));
    }

    @Test
    void scriptBlocksAndResultCode() {
        assertEquals("var x = 1;", CodeBlockExtractor.extractFirst("javascript", "a\n```javascript\nvar x = 1;\n```\nb"));
        assertEquals("1+1", CodeBlockExtractor.extractFirst("javascript", "```json\n{\"code\": \"1+1\"}\n```"));
        assertThrows(NoScriptCodeBlockException.class, () -> CodeBlockExtractor.extractFirst("javascript", "no block"));
        assertEquals("var __result=(a, b)", AbstractExecScriptParser.addResultCode("console.log(a, b)"));
        assertEquals("var y = 2\nvar __result=y;", AbstractExecScriptParser.addResultCode("var y = 2"));
        assertEquals("x = 1\nvar __result=(x + 1);", AbstractExecScriptParser.addResultCode("x = 1\nx + 1;"));
        assertEquals("for (;;) {\n}", AbstractExecScriptParser.addResultCode("for (;;) {\n}"));
    }

    @Test
    void objectConverterConversions() {
        assertEquals(12, ObjectConverter.convert("12", Integer.class));
        assertEquals(0, ObjectConverter.convert("", int.class));
        assertEquals(3L, ObjectConverter.convert(3.9, Long.class));
        assertEquals(false, ObjectConverter.convert(null, Boolean.class));
        assertEquals(true, ObjectConverter.convert(" 1 ", boolean.class));
        assertEquals(new BigDecimal("0.1"), ObjectConverter.convert(0.1f, BigDecimal.class));
        assertEquals(ObjectConverter.convert("2026-12-17", Date.class), ObjectConverter.convert("2026.12.17", Date.class));
        assertEquals(new Date(86400000L), ObjectConverter.convert("86400000", Date.class));
        assertEquals("text", ObjectConverter.convert(new BufferedMessageStream("text"), String.class));
        assertEquals("Tom", ObjectConverter.convert(Map.of("name", "Tom"), Person.class).name);
        assertThrows(ClassCastException.class, () -> ObjectConverter.convert("Tom", Person.class));
        assertThrows(NumberFormatException.class, () -> ObjectConverter.convert("x", Integer.class));
    }
}
