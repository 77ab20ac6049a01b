/*
 * Chains two parsers: second reads the raw text, its result goes through String.valueOf (null
 * becomes "null"), and first parses that string; format instructions come from first alone.
 */
package kd.bos.gptas.autoact.output;

public class MultiOutputParser<T> implements OutputParser<T> {

    private final OutputParser<T> first;
    private final OutputParser second;

    public MultiOutputParser(OutputParser<T> first, OutputParser second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public T parse(String text) {
        return first.parse(String.valueOf(second.parse(text)));
    }

    @Override
    public String outputFormatPrompt(String modelName) {
        return first.outputFormatPrompt(modelName);
    }

}
