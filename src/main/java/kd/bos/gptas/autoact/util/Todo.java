package kd.bos.gptas.autoact.util;

public class Todo {
    /**
     * Calls have no effect, and msg is ignored.
     */
    public static void todo(String msg) {
        // do nothing
    }
}
