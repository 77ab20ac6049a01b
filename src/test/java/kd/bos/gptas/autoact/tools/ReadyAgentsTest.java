package kd.bos.gptas.autoact.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONException;

import kd.bos.gptas.autoact.RecordingListener;
import kd.bos.gptas.autoact.StandIn;
import kd.bos.gptas.autoact.StandardOutput;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.output.convert.ObjectConverter;
import kd.bos.gptas.autoact.tools.extractor.JSONExtractor;
import kd.bos.gptas.autoact.tools.javascript.JavaScriptCalculator;
import kd.bos.gptas.autoact.tools.summary.Summary;
import kd.bos.gptas.autoact.tools.translator.LanguageTranslator;
import kd.bos.gptas.autoact.tools.weather.WeatherForecast;
import kd.bos.gptas.autoact.tools.websearcher.WebSearcher;
import kd.bos.gptas.autoact.tools.writer.StoryWriter;

class ReadyAgentsTest {

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    void calculatorRunsTheModelsScript() {
        JavaScriptCalculator calc = Agents.builder(JavaScriptCalculator.class).build();
        assertEquals("84", ObjectConverter.convert(Agents.callAgent(calc, "what is 12*(3+4)?"), String.class));
    }

    @Test
    void weatherForecastFromTheCitysData() {
        WeatherForecast forecast = Agents.builder(WeatherForecast.class).build();
        String answer = forecast.forecast("Beijing");
        assertTrue(answer.contains("\"city_code\":\"101010100\""), answer);
        assertTrue(forecast.forecast("Atlantis").contains("Unknown city: Atlantis"));
    }

    @Test
    void translatorUsesItsLanguage() {
        LanguageTranslator translator = new LanguageTranslator("German");
        String answer = translator.getAgentObject().translate("Good morning");
        assertTrue(answer.contains("into German:\nGood morning"), answer);
        translator.setLanguage("French");
        answer = translator.getAgentObject().translate("Good night");
        assertTrue(answer.contains("into French:\nGood night"), answer);
        assertFalse(answer.contains("German"), answer);
    }

    @Test
    void webSearcherPicksItsEngineByProperty() {
        RecordingListener listener = new RecordingListener();
        WebSearcher baidu = Agents.builder(WebSearcher.class).addAgentListeners(listener).build();
        assertEquals("autoact", baidu.search("autoact"));
        WebSearcher bing = Agents.builder(WebSearcher.class)
                .refine(Map.of("properties", Map.of(WebSearcher.ENGINE_TYPE, WebSearcher.ENGINE_TYPE_BING)))
                .addAgentListeners(listener).build();
        assertEquals("java", bing.search("java"));
        assertEquals(List.of("beforeAction:kd.bos.gptas.autoact.tools.websearcher.BaiduSearchAction#act",
                "beforeAction:kd.bos.gptas.autoact.tools.websearcher.BingSearchAction#act"),
                listener.events.stream().filter(e -> e.startsWith("beforeAction")).collect(Collectors.toList()));
    }

    @Test
    void summaryGivesSentences() {
        Summary summary = Agents.builder(Summary.class).build();
        assertEquals(List.of("Tom likes cats", "He has two"), summary.summary("Tom likes cats. He has two."));
    }

    @Test
    void extractorGivesStringMap() {
        JSONExtractor extractor = Agents.builder(JSONExtractor.class).build();
        assertEquals(Map.of("name", "Tom", "age", "12"), extractor.extract("name: Tom\nage: 12"));
        // A reply that is not a JSON object fails the parse.
        assertThrows(JSONException.class, () -> extractor.extract("```javascript 1+1 ```"));
    }

    @Test
    void storyWriterStreams() {
        StoryWriter writer = Agents.builder(StoryWriter.class).build();
        assertTrue(writer.write("a cat on a boat").fetch().endsWith("a cat on a boat"));
        String printed = StandardOutput.capture(() -> writer.writeAndPrint("a dog"));
        assertTrue(printed.endsWith("description:\na dog"), printed);
    }
}
