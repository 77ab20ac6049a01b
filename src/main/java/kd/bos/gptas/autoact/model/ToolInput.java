package kd.bos.gptas.autoact.model;

import com.alibaba.fastjson.JSONObject;

/**
 * One entry of a tool's JSON "input": the parameter name and the variable expression it is read
 * from, e.g. {"name": "city", "ref": "weather.__input__"}.
 */
public class ToolInput {

    public static final String NAME = "name";
    public static final String REF = "ref";

    private final String name;
    private final String ref;

    private ToolInput(String name, String ref) {
        this.name = name;
        this.ref = ref;
    }

    static ToolInput from(JSONObject jsonObject) {
        return new ToolInput(jsonObject.getString(NAME), jsonObject.getString(REF));
    }

    public String getName() {
        return name;
    }

    public String getRef() {
        return ref;
    }
}
