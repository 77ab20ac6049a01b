package kd.bos.gptas.autoact.util;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Providers named in META-INF/services replace the built-in defaults. Each case runs the
 * framework in a class loader of its own, so that the providers and the loaders' caches stay out
 * of the other tests.
 */
class SpiTest {

    private static final String P = "kd.bos.gptas.autoact.util.SpiProviders$";

    private static ClassLoader loaderWith(Map<String, String> services) throws Exception {
        Path dir = Files.createTempDirectory("spi");
        Files.createDirectories(dir.resolve("META-INF/services"));
        for (Map.Entry<String, String> e : services.entrySet()) {
            Files.writeString(dir.resolve("META-INF/services/" + e.getKey()), e.getValue());
        }
        URL[] urls = {dir.toUri().toURL(), location(kd.bos.gptas.autoact.llm.ChatModelFactory.class), location(SpiTest.class),
                location(org.slf4j.LoggerFactory.class), location(com.alibaba.fastjson.JSON.class)};
        return new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
    }

    private static URL location(Class<?> cls) {
        return cls.getProtectionDomain().getCodeSource().getLocation();
    }

    /** Calls a static method of the isolated loader's copy of the class, with it as context loader. */
    private static Object call(ClassLoader loader, String cls, String method, Object... args) throws Throwable {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            for (Method m : Class.forName(cls, true, loader).getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(cls + "#" + method);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @Test
    void servicesReplaceTheDefaults() throws Throwable {
        ClassLoader loader = loaderWith(Map.of(
                "kd.bos.gptas.autoact.llm.ChatModelFactory", P + "Models",
                "kd.bos.gptas.autoact.prompt.loader.PromptLoader", P + "Prompts",
                "kd.bos.gptas.autoact.agent.safepoint.SafePoint", P + "Points",
                "kd.bos.gptas.autoact.agent.interact.ServiceNode", P + "Nodes"));
        assertEquals(P + "Models", call(loader, "kd.bos.gptas.autoact.llm.ChatModelFactory", "get").getClass().getName());
        Object prompts = call(loader, "kd.bos.gptas.autoact.prompt.loader.PromptLoader", "get");
        Method load = prompts.getClass().getMethod("loadAlternative", String.class, String.class);
        load.setAccessible(true);
        assertEquals("from spi", load.invoke(prompts, "spi.json", null));
        assertTrue(((String) load.invoke(prompts, "/kd/bos/gptas/autoact/output/output_format_prompt.json", "x")).contains("StringParser"));
        assertEquals(P + "Points", call(loader, "kd.bos.gptas.autoact.agent.safepoint.SafePointFactory", "create", (Object) null).getClass().getName());
        assertEquals(P + "Nodes", call(loader, "kd.bos.gptas.autoact.agent.interact.ServiceNode", "get").getClass().getName());
        call(loader, "kd.bos.gptas.autoact.agent.interact.Interactions", "resume", "s1", "v", false);
        assertEquals("node-1:s1=v", Class.forName(P + "Nodes", true, loader).getField("resumed").get(null));
    }

    @Test
    void withoutServicesTheDefaultsServe() throws Throwable {
        ClassLoader loader = loaderWith(Map.of());
        assertEquals("kd.bos.gptas.autoact.llm.DefaultChatModelFactory",
                call(loader, "kd.bos.gptas.autoact.llm.ChatModelFactory", "get").getClass().getName());
        assertEquals("kd.bos.gptas.autoact.agent.safepoint.MemorySafePoint",
                call(loader, "kd.bos.gptas.autoact.agent.safepoint.SafePointFactory", "create", (Object) null).getClass().getName());
    }

    @Test
    void twoOfOneKindAreRefused() throws Exception {
        ClassLoader loader = loaderWith(Map.of("kd.bos.gptas.autoact.llm.ChatModelFactory", P + "Models\n" + P + "OtherModels"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> call(loader, "kd.bos.gptas.autoact.llm.ChatModelFactory", "get"));
        assertTrue(e.getMessage().startsWith("Found multi-spi implements"));
    }
}
