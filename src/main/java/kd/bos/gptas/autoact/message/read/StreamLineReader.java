/*
 * Reads UTF-8 text lines from an input stream, with both read methods drawing on one shared
 * buffered reader.
 */
package kd.bos.gptas.autoact.message.read;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class StreamLineReader implements LineReader {

  private final BufferedReader reader;

  public StreamLineReader(InputStream inputStream) {
    // The chat API sends UTF-8, whatever the platform default charset.
    this.reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
  }

  @Override
  public String read() throws IOException {
    // Returns null at end of stream, and the line comes back without its terminator.
    return reader.readLine();
  }

  @Override
  public String readEmpty() throws IOException {
    // Unlike the interface default, this consumes the next line from the stream.
    return reader.readLine();
  }

}
