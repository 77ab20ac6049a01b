package kd.bos.gptas.autoact.tools.javascript;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.gptas.autoact.StandardOutput;

import kd.bos.gptas.autoact.exception.ExecuteScriptException;

class JavaScriptExecutionActionTest {

    private static Object run(Class<?> returnType, String script) {
        return new JavaScriptExecutionAction<>(returnType, null).act(script);
    }

    @Test
    void resultAsNumberListAndMap() {
        assertEquals(84, run(Integer.class, "var __result = 12*(3+4);"));
        assertEquals(List.of(1, 2), run(Object.class, "var __result = [1, 1 + 1];"));
        Object map = run(Object.class, "var __result = {name: 'Tom', tags: ['a']};");
        assertEquals(Map.of("name", "Tom", "tags", List.of("a")), map);
        assertEquals(Collections.singletonMap("none", null), run(Object.class, "var __result = {none: null};"));
    }

    @Test
    void consoleLogPrints() {
        assertEquals("sum 3", StandardOutput.capture(() -> run(Object.class, "console.log('sum', 1 + 2); var __result = 0;")).trim());
    }

    @Test
    void scriptErrorsAndJavaAccessFail() {
        assertThrows(ExecuteScriptException.class, () -> run(Object.class, "var __result = ;"));
        assertThrows(ExecuteScriptException.class, () -> run(Object.class, "var __result = Java.type('java.lang.System');"));
        assertThrows(ExecuteScriptException.class, () -> run(Object.class, "var __result = java.lang.System.getProperty('user.dir');"));
    }
}
