/*
 * Thin static pass-throughs to fastjson's JSON class, so callers depend on one place for parsing
 * and serializing.
 */
package kd.bos.gptas.autoact.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON text to and from Java values, over fastjson. Malformed text throws JSONException.
 */
public final class JsonUtil {

    private JsonUtil() {}

    public static JSONObject parseObject(String text) {
        return JSON.parseObject(text);
    }

    /**
     * Binds the text onto cls with fastjson's default field matching.
     */
    public static <T> T parseObject(String text, Class<T> cls) {
        return JSON.parseObject(text, cls);
    }

    public static JSONArray parseArray(String text) {
        return JSON.parseArray(text);
    }

    /**
     * With no features given, fastjson's default serialization applies.
     */
    public static String toJSONString(Object obj, SerializerFeature... features) {
        return JSON.toJSONString(obj, features);
    }
}
