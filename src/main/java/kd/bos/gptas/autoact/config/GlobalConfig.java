package kd.bos.gptas.autoact.config;

/**
 * 全局配置类
 */
public class GlobalConfig {

    /**
     * 日志记录器名称
     */
    public static final String LOGGER_NAME = "AutoAct";

    /**
     * 成本日志记录器名称
     */
    public static final String COST_LOGGER_NAME = LOGGER_NAME + "-COST";

    /**
     * 是否启用详细模式
     */
    private static boolean verbose = false;

    static {
        // 可在此设置默认的 LLM API 密钥（仅当系统属性和环境变量都未给出时使用）
        System.setProperty("BAIDU_CHAT_API_KEY", getSetting("BAIDU_CHAT_API_KEY", "xxx"));
        System.setProperty("BAIDU_CHAT_SECRET_KEY", getSetting("BAIDU_CHAT_SECRET_KEY", "xxx"));

    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static void setVerbose(boolean verbose) {
        GlobalConfig.verbose = verbose;
    }

    /**
     *
     * @return 百度 Chat LLM 的 API 密钥
     */
    public static String getBaiduChatApiKey() {
        // A system property takes precedence; the environment variable of the same name is read
        // only when the property is unset.
        return System.getProperty("BAIDU_CHAT_API_KEY", System.getenv("BAIDU_CHAT_API_KEY"));
    }

    /**
     *
     * @return 百度 Chat LLM 的密钥
     */
    public static String getBaiduChatSecretKey() {
        // The same lookup order applies: the system property first, then the environment variable.
        return System.getProperty("BAIDU_CHAT_SECRET_KEY", System.getenv("BAIDU_CHAT_SECRET_KEY"));
    }


    /**
     *
     * @return 百度 Chat API 的基础地址（获取 token 和 chat 共用），默认 https://aip.baidubce.com
     */
    public static String getBaiduChatApiUrl() {
        return getSetting("BAIDU_CHAT_API_URL", "https://aip.baidubce.com");
    }

    /**
     *
     * @return 天气 API 的基础地址，默认 http://t.weather.sojson.com
     */
    public static String getWeatherApiUrl() {
        return getSetting("WEATHER_API_URL", "http://t.weather.sojson.com");
    }

    /**
     * The system property first, then the environment variable of the same name, else the default.
     */
    private static String getSetting(String name, String defaultValue) {
        String value = System.getProperty(name, System.getenv(name));
        return value == null ? defaultValue : value;
    }

    /**
     * 获取Agent交互的超时毫秒数
     * @return 超时限制时间，默认10分钟
     */
    public static long getAgentInteractionTimeout() {
        // The value is in milliseconds. A non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        String val = System.getProperty("AGENT_INTERACTION_TIMEOUT");
        if (val == null) {
            // 10 * 60 * 1000 = 600000 ms.
            return 10 * 60 * 1000L; // 10分钟
        } else {
            return Long.parseLong(val);
        }
    }


}
