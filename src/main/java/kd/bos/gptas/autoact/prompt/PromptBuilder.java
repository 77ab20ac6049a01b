/*
 * Accumulates prompt text through chained appends, and build copies the current text into a new
 * Prompt paired with either a map or a VarProvider. Appending after build does not change Prompts
 * that were already built.
 */
package kd.bos.gptas.autoact.prompt;

import java.util.Map;

import kd.bos.gptas.autoact.prompt.var.MapVarProvider;
import kd.bos.gptas.autoact.prompt.var.VarProvider;

public class PromptBuilder {
    private final StringBuilder prompt;

    public PromptBuilder() {
        this.prompt = new StringBuilder(128);
    }

    public PromptBuilder add(Object obj) {
        // StringBuilder.append(Object) writes "null" for a null argument.
        prompt.append(obj);
        return this;
    }

    public PromptBuilder addLine(Object obj) {
        prompt.append(obj).append("\n");
        return this;
    }

    public PromptBuilder addLine() {
        prompt.append("\n");
        return this;
    }

    public PromptBuilder addSeparator() {
        prompt.append("\n--------------------------------------------------\n");
        return this;
    }

    public Prompt build(Map<String, Object> varMap) {
        return new Prompt(prompt.toString(), new MapVarProvider(varMap));
    }

    public Prompt build(VarProvider contextVarProvider) {
        return new Prompt(prompt.toString(), contextVarProvider);
    }

    @Override
    public String toString() {
        return prompt.toString();
    }
}
