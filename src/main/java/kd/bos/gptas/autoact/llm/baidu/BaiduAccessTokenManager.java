/*
 * Caches Baidu access tokens for the whole process in a concurrent map, keyed by the API key and
 * secret key joined with '#'. Callers read with getAccessToken, store a freshly fetched token with
 * setAccessToken, and drop a rejected one with clearAccessToken so the next read misses and a new
 * token is fetched.
 */
package kd.bos.gptas.autoact.llm.baidu;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class BaiduAccessTokenManager {

    private static class TokenInfo {
        String accessToken;
        long expiredTime;
    }

    private static Map<String, TokenInfo> tokenInfoMap = new ConcurrentHashMap<>();

    private static String genMapKey(String apiKey, String securityKey) {
        // For example, keys "a" and "b" give the map key "a#b".
        return apiKey + '#' + securityKey;
    }

    static String getAccessToken(String apiKey, String securityKey) {
        String key = genMapKey(apiKey, securityKey);
        TokenInfo tokenInfo = tokenInfoMap.get(key);
        // An expired entry is not removed, only ignored, and stays until it is overwritten or
        // cleared; null tells the caller to fetch a new token.
        if (tokenInfo != null && tokenInfo.expiredTime > System.currentTimeMillis()) {
            return tokenInfo.accessToken;
        }
        return null;
    }

    static void setAccessToken(String apiKey, String securityKey, String accessToken, long expiredTime) {
        String key = genMapKey(apiKey, securityKey);
        TokenInfo tokenInfo = new TokenInfo();
        tokenInfo.accessToken = accessToken;
        tokenInfo.expiredTime = expiredTime;
        tokenInfoMap.put(key, tokenInfo);
    }

    static void clearAccessToken(String apiKey, String securityKey) {
        String key = genMapKey(apiKey, securityKey);
        tokenInfoMap.remove(key);
    }
}
