/*
 * Streams message chunks from a LineReader, passes each raw line through a mapping function and
 * records the mapped text. When the reader runs out or fails, the source is closed and the
 * recorded text is frozen in a BufferedMessageStream that answers later calls. hasNext reads one
 * line ahead into nextLine, next returns that line mapped, and fetch drains whatever remains
 * before returning the whole text.
 */
package kd.bos.gptas.autoact.message;

import java.io.Closeable;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.function.Function;

import kd.bos.gptas.autoact.message.read.LineReader;

public class IterMessageStream implements MessageStream, Closeable {
    private final LineReader lineReader;
    private final AutoCloseable closeable;
    private boolean closed = false;
    private final Function<String, String> resultConsumer;
    /**
     * Line read ahead by hasNext and not yet handed out by next.
     */
    private String nextLine = null;
    /**
     * Set once the source is closed; from then on hasNext, next and fetch delegate to it.
     */
    private BufferedMessageStream buf;
    /**
     * Mapped chunks gathered so fetch can return the full text; set to null by silentlyClose.
     */
    private StringBuilder bufCollector = new StringBuilder(1024);

    public IterMessageStream(LineReader reader, AutoCloseable closeable, Function<String, String> resultConsumer) {
        this.lineReader = reader;
        this.closeable = closeable;
        this.resultConsumer = resultConsumer;
    }
    
    @Override
    public boolean hasNext() {
        if (buf != null) {
            return buf.hasNext();
        }
        else if (nextLine != null) {
            return true;
        }
        try {
            nextLine = lineReader.read();
            // A null line marks the end of input, which closes the source and freezes the
            // collected text.
            if (nextLine == null) {
                silentlyClose();
            }
            lineReader.readEmpty();
            return nextLine != null;
        }
        catch (Exception e) {
            // A read failure ends the stream as if the input had run out.
            silentlyClose();
            return false;
        }
    }

    @Override
    public String next() {
        if (buf != null) {
            return buf.next();
        }
        else if (nextLine == null && !hasNext()) {
            silentlyClose();
            throw new NoSuchElementException();
        }
        String lineToReturn = nextLine;
        nextLine = null;
        // Only mapped text is returned and collected, so callers never see raw lines.
        String data = resultConsumer.apply(lineToReturn);
        bufCollector.append(data);
        return data;
    }

    // keeps the collected text as a buffered stream, then closes the source ignoring errors
    private void silentlyClose() {
        if (!closed) {
            closed = true;
            buf = new BufferedMessageStream(bufCollector.toString());
            bufCollector = null;
            try {
                closeable.close();
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    public String fetch() {
        if (buf == null) {
            // Draining the rest makes sure silentlyClose has run, so buf holds every collected
            // chunk.
            while (hasNext())
                next();
        }
        return buf.fetch();
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            // What was read so far stays for fetch.
            buf = new BufferedMessageStream(bufCollector.toString());
            try {
                closeable.close();
            }
            catch (Exception e) {
                // Unlike silentlyClose, a close failure is reported, though closed is already set,
                // so a second call does nothing.
                throw new IOException("Failed to close " + getClass().getSimpleName(), e);
            }
        }
    }
}
