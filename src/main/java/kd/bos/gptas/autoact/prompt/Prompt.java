/*
 * Renders a prompt template by scanning it once for {{...}} placeholders and replacing each one
 * with a value resolved through a VarProvider. A placeholder may carry a default after '='.
 * Templates come from the builder, from a raw string with an optional map, or from PromptLoader,
 * which picks a variant using the chat model's name. The provider reference is kept as passed, so
 * the rendered content reflects its values at the moment getContent or toString runs.
 */
package kd.bos.gptas.autoact.prompt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.gptas.autoact.exception.GetVarExpressionException;
import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.message.MessageStream;
import kd.bos.gptas.autoact.prompt.loader.PromptLoader;
import kd.bos.gptas.autoact.prompt.var.MapVarProvider;
import kd.bos.gptas.autoact.prompt.var.VarProvider;

/**
 * <code>Prompt</code> 表示提示词模板及变量上下文。
 * <p>
 * 提示词模板中允许插入变量，变量的格式是{@code {{varName}}}，全局变量或与工具同名的工具变量可以省略变量前缀，否则需要用工具名作为前缀，如{@code {{tool1.input1}}}。
 * <p>
 * 在输出提示词内容时，如果变量值不为{@code null}，则将变量转换成字符串进行替换，否则将变量设置的可选值替换成变量上下文的变量值（可选值可忽略，默认"null"）；
 * 如果变量找不到，并且没有设置可选值，则提示词使用原始模板的内容输出。
 */
public final class Prompt {
    private final String template;
    private final VarProvider varProvider;

    public static PromptBuilder builder() {
        return new PromptBuilder();
    }

    /**
     * 加载指定路径的提示词资源。
     *
     * @param promptPath 资源路径
     * @param varProvider 变量提供者。
     * @param chatModel 聊天模型，用于筛选提示词版本。
     * @return Prompt
     */
    public static Prompt load(String promptPath, VarProvider varProvider, ChatModel chatModel) {
        // The model name is passed as the alternative suffix, and the loader decides which variant
        // that selects. chatModel must not be null.
        String template = PromptLoader.get().loadAlternative(promptPath, chatModel.name());
        return new Prompt(template, varProvider);
    }

    public Prompt(String template) {
        this(template, new HashMap<>());
    }

    public Prompt(String template, Map<String, Object> varMap) {
        this.template = template;
        this.varProvider = new MapVarProvider(varMap);
    }

    public Prompt(String template, VarProvider varProvider) {
        this.template = template;
        this.varProvider = varProvider;
    }

    public VarProvider getVarProvider() {
        return varProvider;
    }

    public String getTemplate() {
        return template;
    }

    public String getContent() {
        // A null provider is replaced by the shared empty one, so the lookups below never
        // dereference null.
        VarProvider currentVarProvider = varProvider == null ? MapVarProvider.EMPTY : varProvider;
        // Nothing can be substituted when there are no variables and no "{{" marker, so the
        // template is returned as is.
        if (currentVarProvider.isEmpty() && !template.contains("{{")) {
            return template;
        }
        StringBuilder sb = new StringBuilder(template.length() + 128);
        char[] chs = template.toCharArray();
        int N = chs.length;
        boolean varBegan = false;
        StringBuilder varName = new StringBuilder(32);
        for (int i = 0; i < N; i++) {
            char ch = chs[i];
            // A second "{{" met before any "}}" discards the name collected so far and starts a
            // new placeholder. The ++i skips the second brace.
            if (ch == '{' && i + 1 < N && chs[i + 1] == '{') {
                varBegan = true;
                varName.setLength(0);
                ++i;
            } else if (varBegan && ch == '}' && i + 1 < N && chs[i + 1] == '}') {
                varBegan = false;
                if (varName.length() > 0) {
                    String name = varName.toString();
                    String defaultValue = null;
                    // Only the first '=' splits the text, so "{{a = b=c}}" looks up "a" with the
                    // default "b=c".
                    int p = name.indexOf('=');
                    if (p != -1) {
                        defaultValue = name.substring(p + 1).trim();
                        name = name.substring(0, p).trim();
                    }
                    try {
                        // Nested lookups that hit a missing parent, a null element, a
                        // non-indexable value or an unknown property raise
                        // GetVarExpressionException, which is handled below.
                        Object value = currentVarProvider.getByExpression(name);
                        if (value == null) {
                            value = defaultValue;
                        }
                        // A null value with no default is appended as the text "null", and a stream as its text.
                        sb.append(MessageStream.textOf(value));
                    } catch (GetVarExpressionException e) {
                        if (defaultValue != null) {
                            sb.append(defaultValue);
                        } else {
                            // With no default, the placeholder is written back exactly as it
                            // appeared in the template.
                            sb.append("{{").append(varName).append("}}");
                        }
                    }
                    varName.setLength(0);
                } else {
                    // An empty "{{}}" emits only the closing braces, so "a{{}}b" renders as
                    // "a}}b".
                    sb.append("}}");
                }
                ++i;
            } else if (varBegan) {
                varName.append(ch);
            } else {
                sb.append(ch);
            }
        }
        // Text after an unclosed "{{" is never appended, so "a{{b" renders as "a".
        return sb.toString();
    }

    @Override
    public String toString() {
        return getContent();
    }
}
