/*
 * The four roles a chat message can take: system, user, AI, tool.
 */
package kd.bos.gptas.autoact.message;

public enum ChatMessageType {
    SYSTEM, USER, AI, TOOL
}
