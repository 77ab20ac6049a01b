/*
 * Pulls the body of the first fenced code block tagged with a given language out of model text.
 * One leading and one trailing newline are dropped, and a fence that is never closed runs to the
 * end of the text.
 */
package kd.bos.gptas.autoact.output.parser;

import com.alibaba.fastjson.JSONObject;

import kd.bos.gptas.autoact.exception.NoScriptCodeBlockException;
import kd.bos.gptas.autoact.util.JsonUtil;

public class CodeBlockExtractor {
  private static final String CODE_BLOCK = "```";

  public static String extractFirst(String language, String text) {
    if (!text.contains(CODE_BLOCK)) {
      throw new NoScriptCodeBlockException("No " + language + " blocks found: " + text);
    }

    int index = text.indexOf(CODE_BLOCK + language);
    if (index == -1) {
      //已在查找json代码块时不再递归
      if ("json".equals(language)) {
        throw new NoScriptCodeBlockException("No " + language + " blocks found: " + text);
      }
      // Falls back to the "code" field of the first json block, and if that also fails the error
      // names the asked language rather than json.
      try {
        String json = extractFirst("json", text);
        JSONObject jsonObject = JsonUtil.parseObject(json);
        return jsonObject.getString("code");
      } catch (NoScriptCodeBlockException e) {
        throw new NoScriptCodeBlockException("No " + language + " blocks found: " + text);
      }
    }

    // Example: "```json\n[1]\n```" cuts to "\n[1]\n" at the closing fence, and the two newline
    // trims below leave "[1]".
    String code = text.substring(index + (CODE_BLOCK + language).length());
    index = code.indexOf(CODE_BLOCK);
    if (index != -1) {
      code = code.substring(0, index);
    }
    //去除首行可能存在的回车
    if (!code.isEmpty() && code.charAt(0) == '\n') {
      code = code.substring(1);
    }
    //去除末尾可能存在的回车
    if (!code.isEmpty() && code.charAt(code.length() - 1) == '\n') {
      code = code.substring(0, code.length() - 1);
    }
    return code;
  }
}
