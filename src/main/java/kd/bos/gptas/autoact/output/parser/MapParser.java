/*
 * Parses the whole text as a JSON object and copies its entries into a new HashMap. Unlike the
 * collection parsers, it does not strip code fences first.
 */
package kd.bos.gptas.autoact.output.parser;

import java.util.HashMap;
import java.util.Map;

import kd.bos.gptas.autoact.output.AbstractOutputParser;
import kd.bos.gptas.autoact.util.JsonUtil;

public class MapParser<T extends Map<String, Object>> extends AbstractOutputParser<T> {
  public static final MapParser INSTANCE = new MapParser();

  private MapParser() {
  }

  @Override
  public T parse(String text) {
    return (T) new HashMap<>(JsonUtil.parseObject(text));
  }
}
