/*
 * Single shared loader that hands the name and suffix to Resources.loadAlternative. It is the
 * fallback used by both PromptLoader.get and MixedPromptLoader.
 */
package kd.bos.gptas.autoact.prompt.loader;

import kd.bos.gptas.autoact.util.Resources;

final class ResourcesPromptLoader implements PromptLoader {
    static final ResourcesPromptLoader INSTANCE = new ResourcesPromptLoader();

    private ResourcesPromptLoader() {}

    @Override
    public String loadAlternative(String resourceName, String alternativeSuffix) {
        return Resources.loadAlternative(resourceName, alternativeSuffix);
    }
}
