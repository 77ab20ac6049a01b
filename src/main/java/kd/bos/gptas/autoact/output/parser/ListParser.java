/*
 * Copies the parsed JSON array into a new ArrayList, keeping element order and duplicates, with
 * one shared instance exposed as INSTANCE.
 */
package kd.bos.gptas.autoact.output.parser;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class ListParser extends AbstractCollectionParser {
  public static final ListParser INSTANCE = new ListParser();

  private ListParser() {
  }

  @Override
  List<Object> to(JSONArray jsonArray) {
    return new ArrayList<>(jsonArray);
  }
}
