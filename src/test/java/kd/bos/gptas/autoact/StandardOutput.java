/*
 * Swaps System.out for an in-memory stream while the code runs, restores the old stream in finally
 * even if the code throws, and returns the captured text.
 */
package kd.bos.gptas.autoact;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Captures what a piece of code prints to System.out. */
public final class StandardOutput {

    private StandardOutput() {}

    public static String capture(Runnable code) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            code.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }
}
