package kd.bos.gptas.autoact.tools.weather;

import kd.bos.gptas.autoact.def.Agent;

/**
 * 天气预判机器人
 */
@Agent("./weather_forecast.json")
public interface WeatherForecast {
    /**
     * 预判城市最近的天气情况
     * @param city 指定某个城市的天气预判
     * @return 天气预判结果
     */
    String forecast(String city);
}
