/*
 * Immutable moderation result that pairs whether the text was flagged with the flagged portion,
 * both fixed at construction.
 */
package kd.bos.gptas.autoact.moderation;

/// 审核结果
public class Moderation {
    private final boolean flagged;
    private final String flaggedText;

    public Moderation(boolean flagged, String flaggedText) {
        this.flagged = flagged;
        this.flaggedText = flaggedText;
    }

    /// 是否不安全
    public boolean isFlagged() {
        return flagged;
    }

    /// 返回不安全内容
    public String getFlaggedText() {
        return flaggedText;
    }
}
