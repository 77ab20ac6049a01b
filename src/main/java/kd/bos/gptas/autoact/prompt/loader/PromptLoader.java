/*
 * Looks up prompt templates by resource name and variant suffix. get wraps any SPI-supplied loader
 * in a new MixedPromptLoader on each call; otherwise it returns the shared resource loader.
 */
package kd.bos.gptas.autoact.prompt.loader;

import kd.bos.gptas.autoact.util.SPISingletonLoader;

public interface PromptLoader {
    String loadAlternative(String resourceName, String alternativeSuffix);

    static PromptLoader get() {
        PromptLoader loader = SPISingletonLoader.loadSingle(PromptLoader.class);
        if (loader != null) {
            return new MixedPromptLoader(loader);
        }
        return ResourcesPromptLoader.INSTANCE;
    }
}
