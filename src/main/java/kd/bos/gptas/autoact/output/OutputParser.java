/*
 * Turns model reply text into T and supplies per-model format instructions.
 */
package kd.bos.gptas.autoact.output;

public interface OutputParser<T> {

    T parse(String text);

    String outputFormatPrompt(String modelName);
}
