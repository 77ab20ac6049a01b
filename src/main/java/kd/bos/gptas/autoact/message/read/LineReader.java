/*
 * Line source whose readEmpty, by default, returns an empty string without reading anything.
 */
package kd.bos.gptas.autoact.message.read;

import java.io.IOException;

public interface LineReader {

  String read() throws IOException;

  default String readEmpty() throws IOException {
    return "";
  }

}
