/*
 * A message stream over one fixed string that yields it as a single chunk; fetch and toString
 * return the whole string whatever the iteration state.
 */
package kd.bos.gptas.autoact.message;

public class BufferedMessageStream implements MessageStream {
    private final String message;
    private boolean consumed = false;

    public BufferedMessageStream(String message) {
        this.message = message;
    }

    @Override
    public boolean hasNext() {
        // True only on the first call, because the call itself marks the chunk consumed; next
        // returns the string whenever it is called.
        if (consumed) {
            return false;
        }
        consumed = true;
        return true;
    }

    @Override
    public String next() {
        return message;
    }

    @Override
    public String fetch() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
