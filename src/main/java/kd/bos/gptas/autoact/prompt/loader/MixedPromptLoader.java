/*
 * Asks a loader supplied through the service mechanism first, and uses the classpath resource
 * loader whenever that loader returns null for the given name and suffix.
 */
package kd.bos.gptas.autoact.prompt.loader;

final class MixedPromptLoader implements PromptLoader {
    private final PromptLoader loader;

    MixedPromptLoader(PromptLoader loader) {
        this.loader = loader;
    }

    @Override
    public String loadAlternative(String resourceName, String alternativeSuffix) {
        String s = loader.loadAlternative(resourceName, alternativeSuffix);
        if (s != null) return s;
        return ResourcesPromptLoader.INSTANCE.loadAlternative(resourceName, alternativeSuffix);
    }
}
