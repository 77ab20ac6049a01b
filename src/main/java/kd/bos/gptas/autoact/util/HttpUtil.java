package kd.bos.gptas.autoact.util;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class HttpUtil {

    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private HttpUtil() {}

    /**
     * Returns the body of a GET of url. A failed request or a status other than 2xx throws.
     */
    public static String get(String url) {
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = HTTP_CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new RuntimeException("GET " + url + " failed: HTTP " + response.code());
            }
            return response.body().string();
        } catch (IOException e) {
            throw new RuntimeException("GET " + url + " error: " + e.getMessage(), e);
        }
    }
}
