package kd.bos.gptas.autoact.shell;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.gptas.autoact.StandIn;
import kd.bos.gptas.autoact.StandardOutput;

class AutoActShellTest {

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    /** Runs AutoActShell.main on the typed lines and gives what it printed after its banner. */
    private static String type(String... lines) {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
        String printed;
        try {
            printed = StandardOutput.capture(() -> AutoActShell.main(new String[0]));
        } finally {
            System.setIn(in);
        }
        assertTrue(printed.startsWith("AutoAct Shell for interface kd.bos.gptas.autoact.agent.ChatBot:\n"), printed);
        return printed.substring(printed.indexOf("AutoAct> "));
    }

    @Test
    void messageIsAnsweredAtDefault() {
        assertEquals("AutoAct> You are a helpful assistant\nhello there\nYou are a helpful assistant\nhello there\nAutoAct> ",
                type("hello there"));
    }

    @Test
    void mathQuestionIsRoutedToTheCalculator() {
        assertEquals("AutoAct> 84\nAutoAct> ", type("calculate 12*(3+4)"));
    }

    @Test
    void atNameSwitchesAgentOrListsThem() {
        String printed = type("@nobody", "@WeatherForecast", "Beijing");
        assertTrue(printed.startsWith("AutoAct> Not found agent: nobody\n"
                + "All agents: [JavaScriptCalculator, LanguageTranslator, WeatherForecast, default]\n"
                + "AutoAct> The current agent has been set to: [WeatherForecast] kd.bos.gptas.autoact.tools.weather.WeatherForecast\n"
                + "AutoAct> Forecast the weather"), printed);
        assertTrue(printed.contains("101010100"));
    }

    @Test
    void verboseToggles() {
        assertEquals("AutoAct> set verbose=true\nAutoAct> set verbose=false\nAutoAct> ", type("verbose", "verbose"));
    }

    @Test
    void clearReportsCountsAndMessagesStillReachTheModel() {
        String printed = type("first", "second", "clear", "third");
        assertTrue(printed.contains("AutoAct> Last is 2'th round, 5 history messages was cleared.\n"), printed);
        assertTrue(printed.endsWith("AutoAct> You are a helpful assistant\nthird\nYou are a helpful assistant\nthird\nAutoAct> "), printed);
    }

    @Test
    void emptyLineIsSkippedAndByeLeaves() {
        assertEquals("AutoAct> AutoAct> ", type("", "bye", "never sent"));
        assertEquals("AutoAct> ", type());
    }
}
