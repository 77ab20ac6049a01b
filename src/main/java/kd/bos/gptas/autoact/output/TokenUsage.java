/*
 * Keeps the prompt, completion and total token counts of one model call as mutable Integer fields.
 * Nothing here computes the total or checks it against the other two, so each count is whatever
 * its setter last received.
 */
package kd.bos.gptas.autoact.output;

/**
 * Token counts of one model call, as the model reports them; null until set.
 */
public class TokenUsage {
    private Integer promptTokens;
    private Integer completionTokens;
    private Integer totalTokens;

    public Integer getPromptTokens() {
        return promptTokens;
    }

    public void setPromptTokens(Integer promptTokens) {
        this.promptTokens = promptTokens;
    }

    public Integer getCompletionTokens() {
        return completionTokens;
    }

    public void setCompletionTokens(Integer completionTokens) {
        this.completionTokens = completionTokens;
    }

    public Integer getTotalTokens() {
        return totalTokens;
    }

    public void setTotalTokens(Integer totalTokens) {
        this.totalTokens = totalTokens;
    }

    /**
     * Unset counts print as null, e.g. TokenUsage{ prompt_tokens=12, completion_tokens=null,
     * total_tokens=null }.
     */
    @Override
    public String toString() {
        return "TokenUsage{ prompt_tokens=" + promptTokens + ", completion_tokens=" + completionTokens
                + ", total_tokens=" + totalTokens + " }";
    }
}
