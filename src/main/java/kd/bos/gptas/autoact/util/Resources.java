package kd.bos.gptas.autoact.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kd.bos.gptas.autoact.prompt.Prompt;

public final class Resources {

    /**
     * 获取指定资源 name 的备用资源名称。
     * 备用资源名称通过在原始 name 上添加一个后缀构造。
     * 后缀由 alternativeSuffix 指定。
     * 如果 alternativeSuffix 为 null 或空字符串，则直接返回原始 name。
     *
     * @param resourcePath 资源名称
     * @param alternativeSuffix 后缀
     *
     * @return 备用资源名称
     */
    public static String getAlternativeResourcePath(String resourcePath, String alternativeSuffix) {
        if (alternativeSuffix == null || alternativeSuffix.isEmpty()) {
            return resourcePath;
        }
        // The suffix goes before the last dot: "a/xx.json" with "dev" gives "a/xx_dev.json", and
        // "xx" gives "xx_dev". The dot is searched across the whole path, so a dot in a directory
        // name counts when the file name has none.
        int dot = resourcePath.lastIndexOf('.');
        if (dot != -1) {
            return resourcePath.substring(0, dot) + '_' + alternativeSuffix + resourcePath.substring(dot);
        } else {
            return resourcePath + '_' + alternativeSuffix;
        }
    }

    /**
     * 在给定类所在的包下获取指定资源 resourceName 的内容。（获取备用资源）
     * 首先获取备用资源(原始 name 上添加一个后缀构造)的内容。
     * 后缀由 alternativeSuffix 指定。如果找不到备用资源，则尝试加载原始资源 resourceName。<br>
     * 例如：获取xx.json，如果后缀为 "dev"，则尝试加载 xx_dev.json，如果找不到则加载 xx.json
     *
     * @param resourceName 资源名称
     * @param alternativeSuffix 获取备用资源的后缀
     * @param resourcePackageClass 在给定类所在的包下获取资源内容
     *
     * @return 资源内容
     */
    public static String loadAlternative(String resourceName, String alternativeSuffix, Class<?> resourcePackageClass) {
        // 获取资源包名称
        final String resourcePath = '/' + resourcePackageClass.getPackage()
            .getName()
            .replace('.', '/') + '/' + resourceName;
        // The path is absolute and built from the class's package. For example, package a.b with
        // "x.json" gives "/a/b/x.json".
        return loadAlternative(resourcePath, alternativeSuffix);
    }

    /**
     * 在给定类所在的包下获取指定资源 name 的内容。<br>
     * 例如：提示词 -> classes/kd/bos/gptas/autoact/prompt/xx.json
     *
     * @param resourceName 资源名称
     * @param resourcePackageClass 类
     *
     * @return 资源内容
     */
    public static String load(String resourceName, Class<?> resourcePackageClass) {
        // 获取资源包名称
        String resourcePath = '/' + resourcePackageClass.getPackage()
            .getName()
            .replace('.', '/') + '/' + resourceName;
        return load(resourcePath);
    }

    /**
     * 获取指定资源 name 的备用资源的内容。<br>
     * 备用资源名称通过在原始 name 上添加一个后缀构造。<br>
     * 后缀由 alternativeSuffix 指定。如果找不到备用资源，则尝试加载原始资源 name。
     *
     * @param resourcePath 资源名称 classes/xx/xx/xx.json
     * @param alternativeSuffix 获取备用资源的后缀
     *
     * @return 资源内容
     */
    public static String loadAlternative(String resourcePath, String alternativeSuffix) {
        // Any exception from the alternative, not only a missing resource, falls back to the
        // original path. A failure there is thrown to the caller.
        try {
            return load(getAlternativeResourcePath(resourcePath, alternativeSuffix));
        } catch (Exception e) {
            return load(resourcePath);
        }
    }

    /**
     * 获取指定资源 name 的内容
     *
     * @param resourcePath 资源名称 classes/xx/xx/xx.json
     *
     * @return 资源内容
     */
    public static String load(String resourcePath) {
        // Resolved through Prompt's class, so a path without a leading slash is relative to
        // Prompt's package.
        try (final InputStream is = Prompt.class.getResourceAsStream(resourcePath);) {
            if (is == null) {
                throw new RuntimeException("Resource not found " + resourcePath);
            }
            // Resources are UTF-8, as the build writes them, whatever the platform default charset.
            try (final InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);) {
                StringBuilder template = new StringBuilder(2048);

                char[] buf = new char[1024];
                int len;
                while ((len = reader.read(buf)) != -1) {
                    template.append(buf, 0, len);
                }
                return template.toString();
            }
        } catch (IOException e) {
            // IO errors are wrapped as unchecked exceptions, the same as a missing resource.
            throw new RuntimeException("Read resource template " + resourcePath + " error: " + e.getMessage(), e);
        }
    }
}
