package kd.bos.gptas.autoact.message;

import java.util.Iterator;

public interface MessageStream extends Iterator<String> {
    /**
     * Returns the entire content, draining the stream if needed.
     */
    String fetch();

    /**
     * The fetched text of a stream, or the value itself when it is not a stream.
     */
    static Object textOf(Object value) {
        return value instanceof MessageStream ? ((MessageStream) value).fetch() : value;
    }
    
    /**
     * Prints each pre-message on its own line, then the remaining chunks with no separator; this
     * consumes the stream.
     */
    default void print(Object... preMessages) {
        if (preMessages != null) {
            for (Object preMessage : preMessages) {
                System.out.println(preMessage);
            }
        }
        forEachRemaining(System.out::print);
    }
}
