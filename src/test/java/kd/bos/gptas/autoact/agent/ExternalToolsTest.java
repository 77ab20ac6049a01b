/*
 * Covers agents used as tools by other agents, and the scanner that lists annotated agent
 * interfaces. An external tool is declared either by class name on @Agent or by a skill name
 * resolved through an ExternalToolBuilder. The tests check that the child context links to the
 * root's context, session and call chain. The last test compiles fresh agent sources and loads the
 * scanner in a separate class loader to check package filtering.
 */
package kd.bos.gptas.autoact.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.gptas.autoact.StandIn;
import kd.bos.gptas.autoact.agent.reflect.AgentReflectInfo;
import kd.bos.gptas.autoact.agent.reflect.AgentScanner;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.exception.AgentDefineError;
import kd.bos.gptas.autoact.model.AgentImpl;
import kd.bos.gptas.autoact.output.convert.ObjectConverter;

/** External tools, and the scanner that finds them. */
class ExternalToolsTest {

    /**
     * Apples has no methods, so it is driven through callAgent; the first test expects the filled
     * prompt, Apples: count apples please, inside the answer.
     */
    @Agent(appId = "fruit", intentPrompt = "count apples", systemPrompt = "Apples: {{__input__}}")
    public interface Apples {
    }

    /**
     * Names Apples by its binary class name, with $ for the nested type.
     */
    @Agent(externalTools = "kd.bos.gptas.autoact.agent.ExternalToolsTest$Apples")
    public interface Outer {
    }

    /**
     * Has nothing of its own; its external tools come only through refine in the second test.
     */
    @Agent
    public interface Bare {
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    void externalToolByAgentClassNameSharesTheRootsSessionAndChain() {
        Outer outer = Agents.builder(Outer.class).build();
        // callAgent returns Object, so the answer is converted to String before checking.
        String answer = ObjectConverter.convert(Agents.callAgent(outer, "count apples please"), String.class);
        assertTrue(answer.contains("Apples: count apples please"), answer);
        AgentContext root = Agents.getAgentContext(outer);
        // The external tool is an AgentImpl that wraps the Apples instance; its context must have
        // the root as parent and share the root's session object.
        AgentContext child = Agents.getAgentContext(((AgentImpl) root.getExternalTools().get(0)).getAgentInstance());
        assertSame(root, child.getParent());
        assertSame(root.getSession(), child.getSession());
        // The call chain is expected to hold two agent calls, and the current one is Apples'.
        assertEquals(2, root.getCallChain().getAllAgentCall().size());
        assertEquals("kd.bos.gptas.autoact.agent.ExternalToolsTest$Apples", root.getCallChain().getCurrentAgentCall().getAgentName());
    }

    @Test
    void externalToolBySkillNameThroughTheBuilder() {
        Apples apples = Agents.builder(Apples.class).build();
        // Resolves both apples and my.apples to the same built agent; any other name yields empty.
        ExternalToolBuilder skills = name -> "apples".equals(name) || "my.apples".equals(name) ? Optional.of(apples) : Optional.empty();
        Bare bare = Agents.builder(Bare.class).externalToolBuilder(skills).refine(Map.of("external_tools", List.of("apples"))).build();
        // The tool is registered under Apples' class name, not under the skill name apples, and
        // Apples' context gets bare's as parent.
        assertSame(Agents.getAgentContext(apples).getAgent(), Agents.getAgentContext(bare).getTool("kd.bos.gptas.autoact.agent.ExternalToolsTest$Apples"));
        assertSame(Agents.getAgentContext(bare), Agents.getAgentContext(apples).getParent());

        AgentDefineError notFound = assertThrows(AgentDefineError.class, () -> Agents.builder(Bare.class)
                .externalToolBuilder(skills).refine(Map.of("external_tools", List.of("pears"))).build());
        // An unresolved skill name fails at build time.
        assertEquals("external tool not found: pears", notFound.getMessage());
        // my.apples does resolve, but a dotted skill name is rejected; the message ends with the
        // name and the class it resolved to.
        AgentDefineError dotted = assertThrows(AgentDefineError.class, () -> Agents.builder(Bare.class)
                .externalToolBuilder(skills).refine(Map.of("external_tools", List.of("my.apples"))).build());
        assertTrue(dotted.getMessage().endsWith("cannot contain a dot: my.apples @kd.bos.gptas.autoact.agent.ExternalToolsTest$Apples"));
    }

    @Test
    void scannerFindsAgentsOnTheClasspath() {
        // The default scan is expected to include ChatBot and to give the same names as scanAll on
        // this classpath.
        List<AgentReflectInfo> defaults = AgentScanner.scanDefault();
        assertTrue(defaults.stream().anyMatch(i -> i.getAgentClass() == ChatBot.class));
        assertEquals(names(defaults), names(AgentScanner.scanAll()));
        AgentReflectInfo apples = AgentScanner.getAgentReflectInfo("kd.bos.gptas.autoact.agent.ExternalToolsTest$Apples");
        // toString puts the appId in brackets before the class name.
        assertEquals("[fruit] kd.bos.gptas.autoact.agent.ExternalToolsTest$Apples", apples.toString());
        assertEquals("Apples: {{__input__}}", apples.getPrompt());
        // A class from the main sources is expected to carry a JSON definition that contains its
        // extract tool.
        String define = AgentScanner.getAgentReflectInfo("kd.bos.gptas.autoact.tools.extractor.JSONExtractor").getDefineString();
        assertTrue(define.contains("\"name\":\"extract\""), define);
        // An unknown name gives null rather than an exception.
        assertNull(AgentScanner.getAgentReflectInfo("no.such.Agent"));
    }

    @Test
    void scanOfPackagesNeitherReturnsNorDefinesAgentsOutsideThem() throws Exception {
        Path dir = Files.createTempDirectory("scan");
        // Two sources sit in packages sample.scan.a and sample.scan.b and one in the default
        // package; each becomes an empty @Agent interface named after its file.
        Map<String, String> sources = Map.of("sample/scan/a/Greeter.java", "package sample.scan.a;",
                "sample/scan/b/Counter.java", "package sample.scan.b;", "Broken.java", "");
        // Compiles against the location that holds the @Agent annotation and writes classes into
        // the temp directory.
        List<String> args = new java.util.ArrayList<>(List.of("-cp", location(Agent.class).getPath(), "-d", dir.toString()));
        for (Map.Entry<String, String> e : sources.entrySet()) {
            Path file = dir.resolve("src").resolve(e.getKey());
            Files.createDirectories(file.getParent());
            String name = file.getFileName().toString().replace(".java", "");
            Files.writeString(file, e.getValue() + " @kd.bos.gptas.autoact.def.Agent public interface " + name + " {}");
            args.add(file.toString());
        }
        // A nonzero exit from javac means one of the sources did not compile.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        // The loader sees the compiled classes plus the library locations the scanner needs. With
        // the platform loader as parent, the classes already loaded by this test are not visible
        // to it.
        URL[] urls = {dir.toUri().toURL(), location(Agent.class), location(com.alibaba.fastjson.JSON.class),
                location(org.slf4j.LoggerFactory.class), location(org.reflections.Reflections.class), location(javassist.ClassPool.class)};
        // Limits the default scan to sample.scan.a, so only Greeter is expected back, not Counter
        // or Broken.
        System.setProperty("agent_default_scan_packages", "sample.scan.a");
        // Class.forName with initialize true loads a separate AgentScanner with fresh static
        // state, not the copy this test class already used.
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            assertEquals("[sample.scan.a.Greeter]", String.valueOf(
                    Class.forName(AgentScanner.class.getName(), true, loader).getMethod("scanDefault").invoke(null)));
        } finally {
            // Cleared so that later scans in this JVM use the default packages again.
            System.clearProperty("agent_default_scan_packages");
        }
    }

    private static URL location(Class<?> cls) {
        return cls.getProtectionDomain().getCodeSource().getLocation();
    }

    private static List<String> names(List<AgentReflectInfo> infos) {
        return infos.stream().map(AgentReflectInfo::getName).collect(Collectors.toList());
    }
}
