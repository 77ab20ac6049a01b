/*
 * Sends chat messages to the Baidu ERNIE completions endpoint over OkHttp and turns the reply into
 * a Response holding an AIMessage. Each call first gets an access token from
 * BaiduAccessTokenManager, or from the OAuth endpoint on a miss, then posts the JSON built by
 * toRequestJsonString. An event-stream reply is returned as a lazily read message stream; any
 * other reply is parsed at once. A token rejected with error_code 110 is cleared and the whole
 * generate is retried.
 */
package kd.bos.gptas.autoact.llm.baidu;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.gptas.autoact.config.GlobalConfig;
import kd.bos.gptas.autoact.exception.ChatException;
import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.message.AIMessage;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.message.ChatMessageType;
import kd.bos.gptas.autoact.message.IterMessageStream;
import kd.bos.gptas.autoact.message.read.LineReader;
import kd.bos.gptas.autoact.message.read.StreamLineReader;
import kd.bos.gptas.autoact.model.Tool;
import kd.bos.gptas.autoact.monitor.Cost;
import kd.bos.gptas.autoact.output.Response;
import kd.bos.gptas.autoact.output.TokenUsage;
import kd.bos.gptas.autoact.util.JsonUtil;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class BaiduERNIEBot40Model implements ChatModel {
    /**
     * Header name used both to set the request type and to read the reply's type.
     */
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String TEXT_EVENT_STREAM = "text/event-stream";

    /**
     * The two credentials are sent to the token endpoint and also form the cache key in
     * BaiduAccessTokenManager.
     */
    private String apiKey;
    private String securityKey;

    @Override
    public String name() {
        return "ERNIEBot40";
    }

    @Override
    public Response<AIMessage> generate(List<ChatMessage> messages) {
        // Always asks for a streamed reply; whether a stream is actually returned is decided by
        // the reply's Content-Type.
        return doGenerate(messages, true);
    }

    private Response<AIMessage> doGenerate(List<ChatMessage> messages, boolean stream) {
        // The trace closes when this method returns, so for a streamed reply it covers the request
        // until headers arrive, not reading the stream.
        try (Cost cost = Cost.trace("BaiduERNIEBot40Model.generate")) {
            // A new client is built for every call so that this instance's readTimeout applies.
            OkHttpClient httpClient = new OkHttpClient().newBuilder().readTimeout(readTimeout, TimeUnit.MILLISECONDS).build();
            MediaType mediaType = MediaType.parse("application/json");
            String requestString = toRequestJsonString(messages, stream);
            RequestBody body = RequestBody.create(mediaType, requestString);
            // getAccessToken runs while the URL is built, so a cache miss makes a token request
            // before the chat request is sent.
            Request request = new Request.Builder()
                    .url(GlobalConfig.getBaiduChatApiUrl() + "/rpc/2.0/ai_custom/v1/wenxinworkshop/chat/completions_pro?access_token=" + getAccessToken(httpClient))
                    .method("POST", body)
                    .addHeader(CONTENT_TYPE, "application/json")
                    .build();

            // Shared by both reply shapes: called once on a whole body, or once per streamed data
            // line.
            Function<String, Response<AIMessage>> resultConsumer = responseText -> {
                JSONObject jsonObject = JsonUtil.parseObject(responseText);
                // Success unless both error_code and error_msg are present; a body with only one
                // of them is parsed as a normal result.
                if (jsonObject.get("error_code") == null || jsonObject.get("error_msg") == null) {
                    String result = jsonObject.getString("result");
                    Response<AIMessage> parsedResponse = new Response<>(new AIMessage(result));
                    parsedResponse.setFinishReason(jsonObject.getString("finish_reason"));
                    JSONObject jsonUsage = jsonObject.getJSONObject("usage");
                    // Token counts are set only when a usage object is present; otherwise the
                    // Response keeps its own default usage.
                    if (jsonUsage != null) {
                        TokenUsage tokenUsage = parsedResponse.getUsage();
                        tokenUsage.setPromptTokens(jsonUsage.getInteger("prompt_tokens"));
                        tokenUsage.setCompletionTokens(jsonUsage.getInteger("completion_tokens"));
                        tokenUsage.setTotalTokens(jsonUsage.getInteger("total_tokens"));
                    }
                    return parsedResponse;
                } else {
                    if (110 == jsonObject.getInteger("error_code")) {
                        BaiduAccessTokenManager.clearAccessToken(apiKey, securityKey);
                        // Retries through the public generate, so the retry always streams and
                        // fetches a new token, as the cached one was just cleared.
                        return generate(messages);
                    } else {
                        throw new ChatException(jsonObject.get("error_msg") + "(error_code=" + jsonObject.get("error_code") + ")");
                    }
                }
            };
            okhttp3.Response response = httpClient.newCall(request).execute();
            String contentType = response.header(CONTENT_TYPE);
            if (contentType != null && contentType.contains(TEXT_EVENT_STREAM)) {
                // The response is not closed in this branch because the line reader still reads
                // its body later.
                LineReader lineReader = new StreamLineReader(response.body().byteStream());
                // Each line has its first "data: " prefix removed before parsing, and only the
                // message text is kept, so usage and finish_reason from streamed chunks are not
                // returned.
                return new Response<AIMessage>(new AIMessage(new IterMessageStream(lineReader, response, data -> resultConsumer.apply(data.replaceFirst("data: ", "")).getResult().getMessageText())));
            } else {
                String retBody = response.body().string();
                // The body is fully read before closing, so parsing afterwards needs no open
                // connection.
                response.close();
                return resultConsumer.apply(retBody);
            }
        } catch (Exception e) {
            // Every failure here, including ChatException from the parser or the token fetch, goes
            // through asChatException.
            throw ChatException.asChatException(e);
        }
    }

    /**
     * System messages are not sent with their own role: the latest one is prepended to a user
     * message only when that user message directly follows it. For example, [SYSTEM "s", USER "u"]
     * gives one user item "s\nu", while [SYSTEM "s", AI "a", USER "u"] gives assistant "a", then
     * user "u", with the system text dropped.
     */
    private String toRequestJsonString(List<ChatMessage> messages, boolean stream) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("disable_search", Boolean.FALSE);
        ret.put("enable_citation", Boolean.FALSE);
        ret.put("stream", stream);

        List<Map<String, Object>> msgItemList = new ArrayList<>(messages.size());
        boolean lastIsSystem = false;
        String systemMessage = null;
        for (ChatMessage message : messages) {
            ChatMessageType type = message.getType();
            switch (type) {
                case SYSTEM: {
                    // A later system message overwrites an earlier one, so of two in a row only
                    // the second is used.
                    systemMessage = message.getMessage();
                    break;
                }
                case USER: {
                    Map<String, Object> itemMap = new HashMap<>(4);
                    itemMap.put("role", "user");
                    if (lastIsSystem) {
                        itemMap.put("content", systemMessage + "\n" + message.getMessage());
                    } else {
                        itemMap.put("content", message.getMessage());
                    }
                    msgItemList.add(itemMap);
                    break;
                }
                case AI:
                // Tool results are sent with the assistant role, the same as AI replies.
                case TOOL: {
                    Map<String, Object> itemMap = new HashMap<>(4);
                    itemMap.put("role", "assistant");
                    itemMap.put("content", message.getMessage());
                    msgItemList.add(itemMap);
                    break;
                }
                default:
                    throw new ChatException("Unsupported message type: " + type);
            }
            // Set after the switch, so it describes the message just handled when the next one is
            // processed.
            lastIsSystem = type == ChatMessageType.SYSTEM;
        }
        ret.put("messages", msgItemList);

        return JsonUtil.toJSONString(ret);
    }

    private String getAccessToken(OkHttpClient httpClient) {
        // Hits the shared cache first, so a token is fetched over the network only on a miss or
        // after expiry.
        String accessToken = BaiduAccessTokenManager.getAccessToken(apiKey, securityKey);
        if (accessToken != null) {
            return accessToken;
        }

        try (Cost cost = Cost.trace("BaiduERNIEBot40Model.getAccessToken")) {
            MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
            RequestBody body = RequestBody.create(mediaType, "grant_type=client_credentials&client_id=" + this.apiKey +
                    "&client_secret=" + this.securityKey);
            Request request = new Request.Builder()
                    .url(GlobalConfig.getBaiduChatApiUrl() + "/oauth/2.0/token")
                    .method("POST", body)
                    .addHeader(CONTENT_TYPE, "application/x-www-form-urlencoded")
                    .build();
            okhttp3.Response response = httpClient.newCall(request).execute();
            JSONObject jsonObject = JsonUtil.parseObject(response.body().string());
            // An "error" field in the reply is turned into a ChatException that carries its
            // description.
            if (jsonObject.get("error") != null) {
                throw new ChatException(jsonObject.get("error") + ": " + jsonObject.get("error_description"));
            }

            // The token is treated as expired after 90% of its lifetime; for example, expires_in
            // 1000 gives now plus 900000 ms.
            long expiredTime = System.currentTimeMillis() + (long) (jsonObject.getInteger("expires_in") * 1000L * 0.9);
            accessToken = jsonObject.getString("access_token");
            BaiduAccessTokenManager.setAccessToken(apiKey, securityKey, accessToken, expiredTime);
            return accessToken;
        } catch (IOException e) {
            throw new ChatException("BaiduChat getAccessToken error: " + e.getMessage(), e);
        }
    }

    @Override
    public Response<AIMessage> generate(List<ChatMessage> messages, List<Tool> tools) {
        // Delegates to the interface default, which throws UnsupportedOperationException, so this
        // model takes no tools.
        return ChatModel.super.generate(messages, tools);
    }

    /**
     * Always overwritten by the builder; it is used as the OkHttp read timeout in milliseconds.
     */
    private long readTimeout = 20000;

    public static BaiduERNIEBot40ChatBuilder builder() {
        return new BaiduERNIEBot40ChatBuilder();
    }

    /**
     * Collects the credentials and timeout before build copies them into a new model instance.
     */
    public static class BaiduERNIEBot40ChatBuilder {
        private String apiKey;
        private String securityKey;
        private long readTimeout = 20000;

        /**
         * readTimeout is always copied; unset, it is the 20000 ms default. OkHttp treats 0 as no
         * read timeout.
         */
        public BaiduERNIEBot40Model build() {
            BaiduERNIEBot40Model chat = new BaiduERNIEBot40Model();
            chat.apiKey = apiKey;
            chat.securityKey = securityKey;
            chat.readTimeout = readTimeout;
            return chat;
        }

        /**
         * Sets both credentials together because the token request and the token cache need the
         * pair.
         */
        public BaiduERNIEBot40ChatBuilder key(String apiKey, String securityKey) {
            this.apiKey = apiKey;
            this.securityKey = securityKey;
            return this;
        }

        public BaiduERNIEBot40ChatBuilder readTimeout(long readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }
    }
}
