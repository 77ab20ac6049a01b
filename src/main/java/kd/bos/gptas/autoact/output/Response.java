/*
 * Holds a model call's result together with its token usage and finish reason. Each instance
 * starts with its own new TokenUsage and the reason "normal"; only the finish reason can be
 * replaced after construction.
 */
package kd.bos.gptas.autoact.output;

public class Response<T> {

    private final T result;
    private final TokenUsage usage;
    private String finishReason;


    public Response(T result) {
        this.usage = new TokenUsage();
        this.finishReason = "normal";
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    public TokenUsage getUsage() {
        return usage;
    }

    public String getFinishReason() {
        return finishReason;
    }

    public void setFinishReason(String finishReason) {
        this.finishReason = finishReason;
    }

    @Override
    public String toString() {
        return "Response{ result=" + result + ", finish_reason=" + finishReason + ", usage=" + usage + " }";
    }

}
