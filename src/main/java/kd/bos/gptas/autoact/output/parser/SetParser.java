/*
 * Copies the parsed JSON array into a new HashSet, so duplicate elements collapse and element
 * order is not kept.
 */
package kd.bos.gptas.autoact.output.parser;

import com.alibaba.fastjson.JSONArray;

import java.util.HashSet;
import java.util.Set;

public class SetParser extends AbstractCollectionParser {
  public static final SetParser INSTANCE = new SetParser();

  private SetParser() {
  }

  @Override
  Set<Object> to(JSONArray jsonArray) {
    return new HashSet<>(jsonArray);
  }
}
