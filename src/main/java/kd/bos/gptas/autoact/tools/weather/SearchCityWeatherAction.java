/*
 * Looks up a city's weather. act fills a static name-to-code table from the bundled city.json on
 * first use, takes the first line of its argument as the city name, maps that name to a numeric
 * code and fetches the weather API for that code. The table is shared by all instances, and act
 * must call ensureLoadCityCode before it reads the table.
 */
package kd.bos.gptas.autoact.tools.weather;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import kd.bos.gptas.autoact.config.GlobalConfig;
import kd.bos.gptas.autoact.def.ToolAction;
import kd.bos.gptas.autoact.model.Action;
import kd.bos.gptas.autoact.util.HttpUtil;
import kd.bos.gptas.autoact.util.JsonUtil;

/**
 * 搜索指定城市的天气情况
 */
public class SearchCityWeatherAction implements Action<String, String> {

    /**
     * city.json 中保存了可搜索的城市列表
     */
    private static Map<String, Integer> cityCodeMap;

    /**
     * Synchronized so that concurrent first calls do not both build the table; once it is set,
     * later calls skip the load.
     */
    private static synchronized void ensureLoadCityCode() {
        if(cityCodeMap == null) {
            try(InputStream is = SearchCityWeatherAction.class.getResourceAsStream("city.json");
                InputStreamReader reader = new InputStreamReader(is);) {

                StringBuilder template = new StringBuilder(2048);

                char[] buf = new char[1024];
                int len;
                while((len = reader.read(buf)) != -1) {
                    template.append(buf, 0, len);
                }
                cityCodeMap = new HashMap<>();
                JSONArray jsonArray = JsonUtil.parseArray(template.toString());
                for(int i=0,n=jsonArray.size();i<n;i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // When an area name appears twice, the later entry's code wins; a missing code
                    // reads as 0 through getIntValue.
                    cityCodeMap.put(jsonObject.getString("area"), jsonObject.getIntValue("code"));
                }
            } catch (IOException e) {
                throw new RuntimeException("Read resource city.json error: " + e.getMessage(), e);
            }
        }
    }

    @ToolAction
    @Override
    public String act(String city) {
        ensureLoadCityCode();
        {
            // Only the first line is kept and trimmed, e.g. "Beijing \nmore" becomes "Beijing";
            // input without a newline is looked up untrimmed.
            int idx = city.indexOf('\n');
            if(idx != -1) {
                city = city.substring(0, idx).trim();
            }
        }
        Integer code = cityCodeMap.get(city);
        if(code == null) {
            // An unknown name gives back a message instead of throwing, so the caller still
            // receives text.
            return "Unknown city: " + city;
        }
        // For code 42 the path becomes "/api/weather/city/42" after the configured base URL.
        String url = GlobalConfig.getWeatherApiUrl() + "/api/weather/city/" + code;
        String content = HttpUtil.get(url);
        JSONObject jsonObject = JsonUtil.parseObject(content);
        // Only the "data" object of the response is returned; an error response without one is
        // returned whole.
        JSONObject data = jsonObject.getJSONObject("data");
        return data == null ? content : data.toString();
    }
}
