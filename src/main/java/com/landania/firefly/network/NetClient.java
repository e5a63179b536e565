/*
 * Static helpers on OkHttp that turn a URL plus optional form, JSON or text parameters into a
 * Request, send it through sendHttpResponse, and wrap the result as a string, a JSONObject, a
 * Gson-mapped object, XML text, a byte stream or a strategy-parsed Tesla response. Most URL-based
 * overloads first reject an empty URL (code 100014) or one HttpUrl cannot parse (code 100033),
 * then delegate to a Request-based overload. sendHttpResponse checks connectivity, picks an
 * OkHttpClient from AppConfigManager settings unless one is passed in, and executes the call
 * synchronously, so these methods block the calling thread. It turns every failure into a numeric
 * errorCode with a NetError message. The static sNetClientStrategy is shared state that supplies
 * request parameters, Tesla response parsing, headers, interceptors and error-upload decisions, so
 * it has to be installed before those paths do their work.
 */
package com.landania.firefly.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.analysis.BehavioralStatistics;
import com.landania.firefly.utils.CMBCLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求类
 */
public class NetClient {
    private static final String TAG = NetClient.class.getSimpleName();
    /**
     * Content type for bodies built from a JSONObject or a JSON string, used by the JSON,
     * object-mapping and Tesla POST paths.
     */
    public static final String MEDIA_TYPE_JSON = "application/json; charset=utf-8";
    /**
     * Content type for the raw text body that getJsonFromWebUsingString sends.
     */
    public static final String MEDIA_TYPE_STRING = "text/plain; charset=utf-8";

    public static final String MSG_NETWORK_REQUEST = "request";
    /**
     * 网络请求策略
     */
    public static NetClientStrategy sNetClientStrategy;

    /**
     * Replaces the process-wide strategy held in a plain static field. Install it before requests
     * run, because each method reads it at call time and falls back to null results, no Tesla
     * parsing and no error upload while it is null.
     */
    public static void setNetClientStrategy(NetClientStrategy strategy) {
        sNetClientStrategy = strategy;
    }

    /**
     * Header name sent for resumed downloads; HTTP header names are case-insensitive, so servers
     * treat it as the standard Range header.
     */
    private static final String KEY_RANGE = "RANGE";

    /**
     * Only two verbs are modelled, and every overload that branches on this value treats null the
     * same as HTTP_GET.
     */
    public enum HttpType {
        HTTP_GET, HTTP_POST
    }

    public static String getStringFromWeb(Context context, final String url, HttpType type) {
        return getStringFromWeb(context, url, type, null);
    }

    /**
     * Builds a GET, or a POST with an empty body, and returns the body text. A null URL, an
     * unparseable URL and any non-200 outcome all yield null, so callers cannot tell these
     * failures apart.
     */
    public static String getStringFromWeb(Context context, final String url, HttpType type, List<Cookie> cookies) {
        if (url == null) {
            return null;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }
        Request.Builder builder = new Request.Builder();
        // The request is tagged with the caller's original URL string, which Request.tag() returns
        // later.
        builder.url(httpUrl)
                .tag(url);
        if (type == HttpType.HTTP_POST) {
            // OkHttp rejects a POST without a body, so an empty body with no media type is
            // attached to keep the method.
            builder.post(RequestBody.create(null, ""));
        }

        Request request = builder.build();
        return getStringFromWeb(context, request, cookies);
    }

    public static String getStringFromWeb(Context context, final String url, String jsonStr) {
        return getStringFromWeb(context, url, jsonStr, null);
    }

    /**
     * Same as the HttpType form, except that a non-null jsonStr turns the request into a JSON
     * POST. With jsonStr null the request stays a GET.
     */
    public static String getStringFromWeb(Context context, final String url, String jsonStr, List<Cookie> cookies) {
        if (url == null) {
            return null;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }
        Request.Builder builder = new Request.Builder();
        builder.url(httpUrl)
                .tag(url);
        if (jsonStr != null) {
            RequestBody requestBody = RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), jsonStr);
            builder.post(requestBody);
        }

        Request request = builder.build();
        return getStringFromWeb(context, request, cookies);
    }

    public static String getStringFromWeb(Context context, Request httpRequest) {
        return getStringFromWeb(context, httpRequest, null);
    }

    /**
     * This is the shared string path. The body is read into memory only on a 200 status; read
     * errors are logged, uploaded through BehavioralStatistics and answered with null.
     */
    public static String getStringFromWeb(Context context, Request httpRequest, List<Cookie> cookies) {
        if (httpRequest == null) {
            return null;
        }
        if (cookies != null) {
            httpRequest.url().host();
            // The cookies go to the OkHttpClientFactory instance for this context rather than onto
            // this Request, so they are registered before the call below runs.
            OkHttpClientFactory.getInstance(context).addCookies(cookies);
        }
        CMBCResponse response = sendHttpResponse(context, httpRequest);
        if (HttpURLConnection.HTTP_OK == response.errorCode) {
            try {
                Response httpResponse = response.getResponse();
                // string() buffers the whole body, so a very large reply can raise
                // OutOfMemoryError. That is an Error, not an Exception, which is why it has its
                // own catch below.
                return httpResponse.body().string();
            } catch (OutOfMemoryError e) {
                CMBCLog.e(TAG, e.getMessage(), e);
                BehavioralStatistics.uploadErrorMessage(context, NetClient.class, e);
            } catch (Exception e) {
                CMBCLog.e(TAG, e.getMessage(), e);
                BehavioralStatistics.uploadErrorMessage(context, NetClient.class, e);
            }
        }
        return null;
    }

    public static CMBCResponseWithJson getJsonFromWebUsingString(Context context, String url, String params, HttpType type) {
        return getJsonFromWebUsingString(context, url, params, type, null);
    }

    /**
     * For POST, params are sent verbatim as a text/plain body; for GET or a null type they are
     * ignored. Validation failures return an object carrying 100014 or 100033 rather than null.
     */
    public static CMBCResponseWithJson getJsonFromWebUsingString(Context context, String url, String params,
                                                                 HttpType type, List<Cookie> cookies) {
        CMBCResponseWithJson responseWithJson = new CMBCResponseWithJson();
        if (TextUtils.isEmpty(url)) {
            responseWithJson.setErrorCode(100014);
            responseWithJson.setErrorMsg(NetError.getErrorMsg(context, 100014));
            CMBCLog.e(TAG, "url is empty");
            return responseWithJson;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            responseWithJson.setErrorCode(100033);
            responseWithJson.setErrorMsg(NetError.getErrorMsg(context, 100033));
            CMBCLog.e(TAG, "url is illegal");
            return responseWithJson;
        }

        if (cookies != null) {
            getHostFromUrl(url);
            OkHttpClientFactory.getInstance(context).addCookies(cookies);
        }
        Request.Builder builder = new Request.Builder();
        builder.url(httpUrl).tag(url);
        if (type == HttpType.HTTP_POST) {
            if (params != null) {
                builder.post(RequestBody.create(MediaType.parse(MEDIA_TYPE_STRING), params));
            } else {
                // A POST with null params still sends an empty text/plain body, so the request
                // keeps its POST method.
                builder.post(RequestBody.create(MediaType.parse(MEDIA_TYPE_STRING), ""));
            }
        }
        Request request = builder.build();
        return getJsonFromWeb(context, request);
    }


    public static <T extends CMBCResponseBase> T getObjectFromJsonWeb(Context context, String url, HttpType httpType, Class<T> clz) {
        return getObjectFromJsonWeb(context, url, null, httpType, clz);
    }

    /**
     * Form-encodes params for a POST through getJsonFromWeb, then maps the JSON into clz. Failures
     * come back as a clz instance carrying the error code, or as null if that instance cannot be
     * built.
     */
    public static <T extends CMBCResponseBase> T getObjectFromJsonWeb(Context context, String url,
                                                                      Map<String, String> params, HttpType httpType, Class<T> clz) {
        CMBCResponseWithJson responseWithJson = getJsonFromWeb(context, url, params, httpType);
        return json2Object(responseWithJson, clz);
    }

    /**
     * Unlike the map overload, a null context, an empty URL or an unparseable URL returns null
     * instead of an object carrying an error. A non-null jsonStr makes the request a JSON POST,
     * otherwise it is a GET.
     */
    public static <T extends CMBCResponseBase> T getObjectFromJsonWeb(Context context, String url,
                                                                      String jsonStr, Class<T> clz) {
        if (context == null || TextUtils.isEmpty(url)) {
            return null;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }
        Request.Builder builder = new Request.Builder();
        builder.url(httpUrl).tag(url);
        if (jsonStr != null) {
            builder.post(RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), jsonStr));
        }

        Request request = builder.build();
        return getObjectFromJsonWeb(context, request, clz);
    }

    public static <T extends CMBCResponseBase> T getObjectFromJsonWeb(Context context, Request httpRequest, Class<T> clz) {
        CMBCResponseWithJson responseWithJson = getJsonFromWeb(context, httpRequest);
        return json2Object(responseWithJson, clz);
    }

    /**
     * When no JSON was parsed, builds an empty clz and copies the error code and message onto it.
     * Otherwise Gson fills clz from the JSON text and the same code and message are copied over
     * it. For example, a 500 reply yields a fresh clz with errorCode 500 and the NetError text,
     * while a 200 JSON object yields a populated clz with errorCode 200.
     */
    private static <T extends CMBCResponseBase> T json2Object(CMBCResponseWithJson responseWithJson, Class<T> clz) {
        if (responseWithJson == null) {
            return null;
        }
        T t = null;
        if (responseWithJson.getJsonResult() == null) {
            try {
                // newInstance needs an accessible no-arg constructor; if construction throws, the
                // exception is logged and null is returned.
                t = clz.newInstance();
                t.setErrorCode(responseWithJson.getErrorCode());
                t.setErrorMsg(responseWithJson.getErrorMsg());
            } catch (InstantiationException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            } catch (IllegalAccessException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            } catch (Exception e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
            return t;
        }

        // Gson reads text, so the org.json object is serialized back to a string and its keys are
        // mapped onto clz fields by Gson's default rules.
        String jsonStr = responseWithJson.getJsonResult().toString();
        Gson gson = new Gson();
        try {
            t = gson.fromJson(jsonStr, clz);
            t.setErrorCode(responseWithJson.getErrorCode());
            t.setErrorMsg(responseWithJson.getErrorMsg());
        } catch (JsonSyntaxException e) {
            // A syntax error leaves t null, so in this case the caller gets null instead of an
            // object carrying an error code.
            CMBCLog.e(TAG, e.getMessage(), e);
        }

        return t;
    }

    public static CMBCResponseWithJson getJsonFromWeb(Context context, String url, HttpType httpType) {
        return getJsonFromWeb(context, url, null, httpType, null);
    }

    /**
     * JSON variant: non-null params make this a POST of params.toString() with the JSON content
     * type, while null params send a GET.
     */
    public static CMBCResponseWithJson getJsonFromWeb(Context context, final String url, JSONObject params) {
        CMBCResponseWithJson responseWithJson = new CMBCResponseWithJson();
        if (TextUtils.isEmpty(url)) {
            responseWithJson.setErrorCode(100014);
            responseWithJson.setErrorMsg(NetError.getErrorMsg(context, 100014));
            CMBCLog.e(TAG, "url is empty");
            return responseWithJson;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            responseWithJson.setErrorCode(100033);
            responseWithJson.setErrorMsg(NetError.getErrorMsg(context, 100033));
            CMBCLog.e(TAG, "url is illegal");
            return responseWithJson;
        }
        Request.Builder builder = new Request.Builder();
        builder.url(httpUrl).tag(url);
        if (params != null) {
            RequestBody requestBody = RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), params.toString());
            builder.post(requestBody);
            // The full request JSON is written to the debug log.
            CMBCLog.d(TAG, "json is " + params.toString());
        }

        Request httpPost = builder.build();
        return getJsonFromWeb(context, httpPost);
    }


    public static CMBCResponseWithJson getJsonFromWeb(Context context, String url, HttpType httpType,
                                                      List<Cookie> cookies) {
        return getJsonFromWeb(context, url, null, httpType, cookies);
    }

    public static CMBCResponseWithJson getJsonFromWeb(Context context, String url, Map<String, String> params,
                                                      HttpType httpType) {
        return getJsonFromWeb(context, url, params, httpType, null);
    }

    /**
     * Central map-based JSON fetch. It validates the URL and registers cookies if any are given.
     * It then builds a GET, which drops params, or a form-encoded POST, and hands it to the
     * Request overload.
     */
    public static CMBCResponseWithJson getJsonFromWeb(Context context, String url, Map<String, String> params,
                                                      HttpType httpType, List<Cookie> cookies) {
        CMBCResponseWithJson responseWithJson = new CMBCResponseWithJson();
        if (TextUtils.isEmpty(url)) {
            responseWithJson.setErrorCode(100014);
            responseWithJson.setErrorMsg(NetError.getErrorMsg(context, 100014));
            CMBCLog.e(TAG, "url is empty");
            return responseWithJson;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            responseWithJson.setErrorCode(100033);
            responseWithJson.setErrorMsg(NetError.getErrorMsg(context, 100033));
            CMBCLog.e(TAG, "url is illegal");
            return responseWithJson;
        }

        if (cookies != null) {
            getHostFromUrl(url);
            OkHttpClientFactory.getInstance(context).addCookies(cookies);
        }
        if ((httpType == null) || (HttpType.HTTP_GET.equals(httpType))) {
            Request.Builder builder = new Request.Builder();
            builder.url(httpUrl).tag(url);
            Request httpGet = builder.build();
            responseWithJson = getJsonFromWeb(context, httpGet);
        } else {
            Request.Builder builder = new Request.Builder();
            builder.url(httpUrl).tag(url);
            if (params != null) {
                // Each entry becomes a form field in the map's iteration order, so a LinkedHashMap
                // keeps the caller's order and a HashMap does not.
                FormBody.Builder formBodyBuilder = new FormBody.Builder();
                Set<Map.Entry<String, String>> entrySet = params.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    formBodyBuilder.add(entry.getKey(), entry.getValue());
                }
                builder.post(formBodyBuilder.build());
            } else {
                // A POST without params gets an empty body with no media type so OkHttp accepts
                // the method.
                builder.post(RequestBody.create(null, ""));
            }
            Request httpPost = builder.build();
            responseWithJson = getJsonFromWeb(context, httpPost);
        }
        return responseWithJson;
    }

    /**
     * Copies the transport code and message first. On 200 it reads the body once and parses it as
     * a JSON object, keeping both the JSONObject and the raw text. A read or parse failure
     * replaces the 200 with 100007 (IOException), 100011 (JSONException) or 100035 (anything
     * else). Non-200 results carry no JSON, and json2Object relies on that to build an object that
     * only carries the error.
     */
    public static CMBCResponseWithJson getJsonFromWeb(Context context, Request httpRequest) {
        CMBCResponseWithJson responseWithJson = new CMBCResponseWithJson();
        CMBCResponse response = sendHttpResponse(context, httpRequest);
        responseWithJson.setErrorCode(response.errorCode);
        responseWithJson.setErrorMsg(response.errorMsg);

        if (HttpURLConnection.HTTP_OK == response.errorCode) {
            try {
                if (response.response != null) {
                    String str = response.response.body().string();
                    // The body must be a JSON object: a top-level array or plain text throws
                    // JSONException and ends up as 100011.
                    responseWithJson.setJsonResult(new JSONObject(str));
                    responseWithJson.setJsonStr(str);
                } else {
                    CMBCLog.e(TAG, "response is null");
                }
            } catch (IOException e) {
                responseWithJson.setErrorCode(100007);
                responseWithJson.setErrorMsg(NetError.getErrorMsg(context, 100007));
                CMBCLog.e(TAG, e.getMessage(), e);
            } catch (JSONException e) {
                responseWithJson.setErrorCode(100011);
                responseWithJson.setErrorMsg(NetError.getErrorMsg(context, 100011));
            } catch (Exception e) {
                responseWithJson.setErrorCode(100035);
                responseWithJson.setErrorMsg(NetError.getErrorMsg(context, 100035));
            }
        }
        return responseWithJson;
    }

    /**
     * 类似Tesla协议的请求
     */
    public static TeslaResponseWithJson getJsonFromTeslaWeb(Context context, String url, HttpType httpType) {
        return getJsonFromTeslaWeb(context, url, null, httpType, null);
    }

    public static TeslaResponseWithJson getJsonFromTeslaWeb(Context context, String url, JSONObject params,
                                                            HttpType httpType) {
        return getJsonFromTeslaWeb(context, url, params, httpType, null);
    }

    /**
     * Tesla-style request: the URL is validated as on the other paths, then sent as a GET, or for
     * POST with params attached as a JSON body. A non-null okHttpClient overrides the client that
     * sendHttpResponse would pick.
     */
    public static TeslaResponseWithJson getJsonFromTeslaWeb(Context context, String url, JSONObject params,
                                                            HttpType httpType, OkHttpClient okHttpClient) {
        TeslaResponseWithJson responseWithJson = new TeslaResponseWithJson();
        if (TextUtils.isEmpty(url)) {
            responseWithJson.setErrorCode(100014);
            responseWithJson.setErrorMsg(NetError.getErrorMsg(context, 100014));
            CMBCLog.e(TAG, "url is empty");
            return responseWithJson;
        }

        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            responseWithJson.setErrorCode(100033);
            responseWithJson.setErrorMsg(NetError.getErrorMsg(context, 100033));
            CMBCLog.e(TAG, "url is illegal");
            return responseWithJson;
        }

        // For GET or a null type, params are not sent and only the URL reaches the server.
        if ((httpType == null) || (HttpType.HTTP_GET.equals(httpType))) {
            Request.Builder builder = new Request.Builder();
            builder.url(httpUrl).tag(url);
            Request httpGet = builder.build();
            responseWithJson = getJsonFromTeslaWeb(context, httpGet, okHttpClient);
        } else {
            Request.Builder builder = new Request.Builder();
            builder.url(httpUrl).tag(url);
            if (params != null) {
                RequestBody requestBody = RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), params.toString());
                builder.post(requestBody);
                // The request JSON is logged at debug level, so whatever the strategy put into it
                // appears in the log.
                CMBCLog.d(TAG, "json is " + params.toString());
            }
            Request httpPost = builder.build();
            responseWithJson = getJsonFromTeslaWeb(context, httpPost, okHttpClient);
        }

        return responseWithJson;
    }


    /**
     * 类似Tesla协议的请求
     */
    public static TeslaResponseWithJson getJsonFromTeslaWeb(Context context, Request httpRequest,
                                                            OkHttpClient okHttpClient) {
        // On 200 the body is parsed into a JSONObject and passed with the request to the strategy.
        // The TeslaResponseWithJson it returns replaces the one built here, so the final code and
        // message are the strategy's. Without a strategy the body is still read, but only the
        // transport code and message come back.
        TeslaResponseWithJson responseWithJson = new TeslaResponseWithJson();
        CMBCResponse response = sendHttpResponse(context, httpRequest, okHttpClient);
        responseWithJson.setErrorCode(response.errorCode);
        responseWithJson.setErrorMsg(response.errorMsg);

        if (HttpURLConnection.HTTP_OK == response.errorCode) {
            try {
                if (response.response != null) {
                    String content = response.response.body().string();
                    CMBCLog.d(TAG, "entity is " + content);
                    if (sNetClientStrategy != null) {
                        responseWithJson = sNetClientStrategy.parseJsonResponseToJson(httpRequest, new JSONObject(content));
                        // The raw OkHttp Response is attached to the strategy's result. Its body
                        // was already read into content above, and an OkHttp body can be read only
                        // once.
                        responseWithJson.setResponse(response.response);
                    }
                } else {
                    CMBCLog.e(TAG, "response is null");
                }
            } catch (IOException e) {
                // Error codes land on whichever object responseWithJson points to at that moment.
                // A JSON parse failure happens before the strategy call, so it is recorded on the
                // object built here.
                CMBCLog.e(TAG, e.getMessage(), e);
                responseWithJson.setErrorCode(100007);
                responseWithJson.setErrorMsg(NetError.getErrorMsg(context, 100007));
            } catch (JSONException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
                responseWithJson.setErrorCode(100011);
                responseWithJson.setErrorMsg(NetError.getErrorMsg(context, 100011));
            } catch (Exception e) {
                CMBCLog.e(TAG, e.getMessage(), e);
                responseWithJson.setErrorCode(100035);
                responseWithJson.setErrorMsg(NetError.getErrorMsg(context, 100035));
            }
        }
        return responseWithJson;
    }

    public static CMBCResponseWithXML getXMLFromWeb(Context context, String url, HttpType httpType) {
        return getXMLFromWeb(context, url, null, httpType);
    }

    /**
     * Fetches XML as text, using the same URL checks and GET or form-POST construction as the
     * map-based JSON path; the body is not parsed.
     */
    public static CMBCResponseWithXML getXMLFromWeb(Context context, String url, Map<String, String> params,
                                                    HttpType httpType) {
        CMBCResponseWithXML responseWithXML = new CMBCResponseWithXML();
        if (TextUtils.isEmpty(url)) {
            responseWithXML.setErrorCode(100014);
            responseWithXML.setErrorMsg(NetError.getErrorMsg(context, 100014));
            CMBCLog.e(TAG, "url is empty");
            return responseWithXML;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            responseWithXML.setErrorCode(100033);
            responseWithXML.setErrorMsg(NetError.getErrorMsg(context, 100033));
            CMBCLog.e(TAG, "url is illegal");
            return responseWithXML;
        }

        if ((httpType == null) || (HttpType.HTTP_GET.equals(httpType))) {
            Request.Builder builder = new Request.Builder();
            builder.url(httpUrl).tag(url);
            Request httpGet = builder.build();
            responseWithXML = getXMLFromWeb(context, httpGet);
        } else {
            Request.Builder builder = new Request.Builder();
            builder.url(httpUrl).tag(url);
            if (params != null) {
                FormBody.Builder formBodyBuilder = new FormBody.Builder();
                Set<Map.Entry<String, String>> entrySet = params.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    formBodyBuilder.add(entry.getKey(), entry.getValue());
                }
                builder.post(formBodyBuilder.build());
            } else {
                builder.post(RequestBody.create(null, ""));
            }
            Request httpPost = builder.build();
            responseWithXML = getXMLFromWeb(context, httpPost);
        }


        return responseWithXML;
    }

    /**
     * Reads a 200 body line by line with the platform default charset into one string that begins
     * with a newline and ends every line with one. For example, a body of "<a>\r\n</a>" becomes
     * "\n<a>\n</a>\n". IOException maps to 100007 and IllegalStateException to 100012. Other
     * statuses leave xmlStr unset.
     */
    public static CMBCResponseWithXML getXMLFromWeb(Context context, Request httpRequest) {
        CMBCResponseWithXML responseWithXML = new CMBCResponseWithXML();
        CMBCResponse response = sendHttpResponse(context, httpRequest);

        responseWithXML.setErrorCode(response.errorCode);
        responseWithXML.setErrorMsg(response.errorMsg);
        try {
            if (HttpURLConnection.HTTP_OK == response.errorCode) {
                if (response.response != null) {
                    StringBuffer sb = new StringBuffer("\n");
                    InputStream in = response.response.body().byteStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    String tempStr;
                    while ((tempStr = br.readLine()) != null) {
                        sb.append(tempStr);
                        sb.append("\n");
                    }
                    responseWithXML.setXmlStr(sb.toString());
                } else {
                    CMBCLog.e(TAG, "response is null");
                }
            } else {
                CMBCLog.e(TAG, "response is null");
            }
        } catch (IOException e) {
            responseWithXML.setErrorCode(100007);
            responseWithXML.setErrorMsg(NetError.getErrorMsg(context, 100007));
            CMBCLog.e(TAG, e.getMessage(), e);
        } catch (IllegalStateException e) {
            responseWithXML.setErrorCode(100012);
            responseWithXML.setErrorMsg(NetError.getErrorMsg(context, 100012));
            CMBCLog.e(TAG, e.getMessage(), e);
        }

        return responseWithXML;
    }

    public static CMBCResponseWithStream getStreamFromWeb(Context context, String url, HttpType httpType, long range) {
        return getStreamFromWeb(context, url, null, httpType, range, null);
    }

    public static CMBCResponseWithStream getStreamFromWeb(Context context, String url, HttpType httpType,
                                                          long range, OkHttpClient okHttpClient) {
        return getStreamFromWeb(context, url, null, httpType, range, okHttpClient);
    }

    /**
     * Prepares a resumable download. A positive range asks for bytes from that offset to the end,
     * so range 4096 sends "bytes=4096-". Zero or a negative range requests the whole resource.
     * POST bodies are built as on the form path above.
     */
    public static CMBCResponseWithStream getStreamFromWeb(Context context, String url, Map<String, String> params,
                                                          HttpType httpType, long range, OkHttpClient client) {
        CMBCResponseWithStream responseWithStream = new CMBCResponseWithStream();
        if (TextUtils.isEmpty(url)) {
            responseWithStream.setErrorCode(100014);
            responseWithStream.setErrorMsg(NetError.getErrorMsg(context, 100014));
            CMBCLog.e(TAG, "url is empty");
            return responseWithStream;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            responseWithStream.setErrorCode(100033);
            responseWithStream.setErrorMsg(NetError.getErrorMsg(context, 100033));
            CMBCLog.e(TAG, "url is illegal");
            return responseWithStream;
        }

        if ((httpType == null) || (HttpType.HTTP_GET.equals(httpType))) {
            Request.Builder builder = new Request.Builder();
            builder.url(httpUrl).tag(url);
            if (range > 0) {
                builder.addHeader(KEY_RANGE, "bytes=" + String.valueOf(range) + "-");
            }
            Request httpGet = builder.build();
            responseWithStream = getStreamFromWeb(context, httpGet, client);
        } else {
            Request.Builder builder = new Request.Builder();
            builder.url(httpUrl).tag(url);
            if (range > 0) {
                builder.addHeader(KEY_RANGE, "bytes=" + String.valueOf(range) + "-");
            }
            if (params != null) {
                FormBody.Builder formBodyBuilder = new FormBody.Builder();
                Set<Map.Entry<String, String>> entrySet = params.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    formBodyBuilder.add(entry.getKey(), entry.getValue());
                }
                builder.post(formBodyBuilder.build());
            } else {
                // POST 必须带请求体,无参数时使用空请求体
                builder.post(RequestBody.create(null, ""));
            }
            Request httpPost = builder.build();
            responseWithStream = getStreamFromWeb(context, httpPost, client);
        }
        return responseWithStream;
    }

    /**
     * Accepts 200 and also 206, the status a server returns when it honours the range header, and
     * hands back the open body stream with its length. The body is neither read nor closed here,
     * so the caller consumes the stream. contentLength is -1 when the server states no length. For
     * a ranged reply it counts only the remaining bytes: a 10000-byte file fetched from offset
     * 4000 reports 6000.
     */
    public static CMBCResponseWithStream getStreamFromWeb(Context context, Request httpRequest, OkHttpClient client) {
        CMBCResponseWithStream responseWithStream = new CMBCResponseWithStream();
        CMBCResponse response = sendHttpResponse(context, httpRequest, client);
        if (response != null) {
            responseWithStream.setErrorCode(response.errorCode);
            responseWithStream.setErrorMsg(response.errorMsg);


            try {
                if (HttpURLConnection.HTTP_OK == response.errorCode
                        || HttpURLConnection.HTTP_PARTIAL == response.errorCode) { // 206: 断点续传(RANGE)
                    if (response.response != null) {
                        if (response.response.body() != null) {
                            responseWithStream.setStream(response.response.body().byteStream());
                            responseWithStream.setStreamSize(response.response.body().contentLength());
                        }

                    }

                } else {
                    CMBCLog.e(TAG, "response is null");
                }
            } catch (IllegalStateException e) {
                // IllegalStateException from the body accessors maps to 100012, the same code the
                // XML path uses.
                responseWithStream.setErrorCode(100012);
                responseWithStream.setErrorMsg(NetError.getErrorMsg(context, 100012));
                CMBCLog.e(TAG, e.getMessage(), e);
            }
        }
        return responseWithStream;
    }

    public static TeslaResponseWithJson doGet(Context context, String url, String transId) {
        return doGet(context, url, transId, null);
    }

    /**
     * Asks the strategy for the request JSON for transId, with an empty original request, then
     * sends through the Tesla path as a GET, optionally on the given client.
     */
    public static TeslaResponseWithJson doGet(Context context, String url, String transId, OkHttpClient okHttpClient) {
        JSONObject parameters = null;
        if (sNetClientStrategy != null) {
            parameters = sNetClientStrategy.genParameters(context, transId, "");
        }
        return NetClient.getJsonFromTeslaWeb(context, url, parameters, NetClient.HttpType.HTTP_GET, okHttpClient);
    }

    /**
     * Transaction ids that AppConfigManager.isTransIdEncrypt accepts go through
     * SecurityManager.doEncryptPost and skip this class's request building. Other ids get their
     * JSON body from the strategy and go out as a Tesla POST. With no strategy installed, the
     * parameters stay null.
     */
    public static TeslaResponseWithJson doPost(Context context,
                                               String url, String transId, String params) {
        if (AppConfigManager.isTransIdEncrypt(transId)) {
            return com.landania.firefly.login.SecurityManager.getInstance(context).doEncryptPost(url, transId, params);
        } else {
            JSONObject parameters = null;
            if (sNetClientStrategy != null) {
                parameters = sNetClientStrategy.genParameters(context, transId, params);
            }
            return NetClient.getJsonFromTeslaWeb(context, url, parameters, NetClient.HttpType.HTTP_POST);
        }
    }

    public static TeslaResponseWithJson doPost(Context context, String url, String transId,
                                               JSONObject params) {
        return doPost(context, url, transId, params, null);
    }

    /**
     * Same routing as the String overload, but for a JSONObject payload and with an optional
     * client that overrides the default selection.
     */
    public static TeslaResponseWithJson doPost(Context context, String url, String transId,
                                               JSONObject params, OkHttpClient okHttpClient) {
        if (AppConfigManager.isTransIdEncrypt(transId)) {
            return com.landania.firefly.login.SecurityManager.getInstance(context).doEncryptPost(url, transId, params);
        } else {
            JSONObject parameters = null;
            if (sNetClientStrategy != null) {
                parameters = sNetClientStrategy.genParameters(context, transId, params);
            }
            return NetClient.getJsonFromTeslaWeb(context, url, parameters, NetClient.HttpType.HTTP_POST, okHttpClient);
        }
    }

    public static CMBCResponse sendHttpResponse(Context context, Request httpRequest) {
        return sendHttpResponse(context, httpRequest, null);
    }

    /**
     * Package-visible flag checked after every HTTPS call. While it is false, an HTTPS response
     * outside SM mode is dropped and reported as an SSLException. It must therefore be true before
     * HTTPS requests can succeed in that mode.
     */
    static boolean sIsRunSsl = false;
    /**
     * Every fetch in this class passes through here. It checks connectivity, picks a client,
     * executes the call and sets errorCode to the HTTP status or an internal code. Any result
     * other than 200 gets its message from NetError, and the strategy decides whether it is
     * uploaded to BehavioralStatistics. A new CMBCResponse is always returned, never null.
     */
    public static CMBCResponse sendHttpResponse(Context context, Request httpRequest, OkHttpClient okHttpClient) {
        CMBCResponse response = new CMBCResponse();
        boolean isNetAvailable = true;
        // 判断网络是否可用,加快报错响应
        if (context != null) { // 没有context时不判断当前网络状态
            ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conManager.getActiveNetworkInfo();
            // When there is no active network info, the check stays optimistic and the request is
            // attempted. Only a network reported as unavailable yields 100010 without a call.
            if (info != null) {
                isNetAvailable = info.isAvailable();
            }
        }

        Exception printE = null;
        if (isNetAvailable) {
            try {
                if (okHttpClient == null) {//未指定okHttpClient时按配置选择
                    if (AppConfigManager.sNoVerifyUrlSet.contains(httpRequest.url().toString())) {
                        if (AppConfigManager.isNetworkSmMode()) {
                            okHttpClient = getSmClientWithNoVerify(context);
                        } else {
                            okHttpClient = getInternationalClientNoVerify(context);
                        }
                    } else {
                        if (AppConfigManager.isNetworkSmMode()) {
                            okHttpClient = getSmClient(context);
                        } else {
                            okHttpClient = getInternationalClient(context);
                        }
                    }
                }
                // If the chosen factory returns null, no call is made and errorCode keeps whatever
                // value CMBCResponse starts with.
                if (okHttpClient != null) {
                    // execute() blocks the calling thread until the response headers arrive or the
                    // call fails.
                    response.response = okHttpClient.newCall(httpRequest).execute();
                    if (httpRequest.isHttps() && !sIsRunSsl && !AppConfigManager.isNetworkSmMode()) {
                        //非国密模式下请求https而SSL未运行,标识为非法
                        response.response = null;
                        throw new SSLException("NOT SAFE1");
                    }
                    if (response.response == null) {
                        response.errorCode = 100008;
                    } else {
                        // errorCode holds the raw HTTP status, so values such as 404 or 500 pass
                        // through next to the internal six-digit codes.
                        response.errorCode = response.response.code();
                    }
                }
            } catch (SecurityException e) {
                // A SecurityException gets its own code, 100032, and lets the strategy react
                // through onSecurityException, the same hook that showInternetPermissionWindow
                // calls.
                printE = e;
                response.errorCode = 100032;
                response.errorMsg = e.getMessage();
                CMBCLog.e(TAG, e.getMessage(), e);
                if (sNetClientStrategy != null) {
                    sNetClientStrategy.onSecurityException(context, response.errorMsg);
                }
            } catch (Exception e) {
                printE = e;
                // Other exceptions, including the SSLException thrown above, are turned into a
                // code by NetError.getErrorCode.
                response.errorCode = NetError.getErrorCode(e);
                response.errorMsg = e.getMessage();
                CMBCLog.e(TAG, e.getMessage(), e);
            }
        } else {
            response.errorCode = 100010;
        }

        // printE is null when the failure is an HTTP status rather than an exception, so only the
        // URL and message describe it in the upload.
        if (response.errorCode != HttpURLConnection.HTTP_OK) {
            // The NetError text overwrites any exception message captured above, so callers see
            // the same message for the same code.
            response.errorMsg = NetError.getErrorMsg(context, response.errorCode);

            if (sNetClientStrategy != null) {
                // The strategy decides per code whether a failure is reported; with no strategy
                // installed, nothing is uploaded.
                boolean isNeedUpload = sNetClientStrategy.isNeedUploadError(response.errorCode);
                if (isNeedUpload) {
                    HttpUrl httpUrl = httpRequest.url();
                    if (httpUrl != null) {
                        BehavioralStatistics.uploadErrorMessage(context, NetClient.class, printE, "sendHttpResponse--->", "url--->" + httpUrl.toString(),
                                "response errorMsg--->" + response.errorMsg);
                    } else {
                        BehavioralStatistics.uploadErrorMessage(context, NetClient.class, printE, "sendHttpResponse--->", "response errorMsg--->" + response.errorMsg);
                    }
                }
            }
        }

        return response;
    }

    private static String getHostFromUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                return uri.getHost();
            }
        }
        return null;
    }

    /**
     * Both genParameters overloads pass straight to the strategy and return null when none is
     * installed.
     */
    public static JSONObject genParameters(Context context, String functionId, String orgRequest) {
        if (sNetClientStrategy != null) {
            return sNetClientStrategy.genParameters(context, functionId, orgRequest);
        }
        return null;
    }

    public static JSONObject genParameters(Context context, String functionId, JSONObject orgRequest) {
        if (sNetClientStrategy != null) {
            return sNetClientStrategy.genParameters(context, functionId, orgRequest);
        }
        return null;
    }

    /**
     * With no strategy installed, a new empty, mutable map is returned, so callers can add headers
     * without a null check.
     */
    public static Map<String, String> getHttpHeaders() {
        if (sNetClientStrategy != null) {
            return sNetClientStrategy.genHttpHeaders();
        }
        return new HashMap<>();
    }

    /**
     * Lets code outside a failed request trigger the strategy's security handler with its own
     * message; without a strategy it does nothing.
     */
    public static void showInternetPermissionWindow(Context context, String message) {
        if (sNetClientStrategy != null) {
            sNetClientStrategy.onSecurityException(context, message);
        }
    }

    /**
     * Without a strategy, every response is treated as failing the check.
     */
    public static boolean checkResponse(int responseCode, String response) {
        if (sNetClientStrategy != null) {
            return sNetClientStrategy.checkResponseCode(responseCode, response);
        }
        return false;
    }

    /**
     * Both interceptor lists come from the strategy, and callers must handle null when none is
     * installed.
     */
    public static List<Interceptor> getInterceptors() {
        if (sNetClientStrategy != null) {
            return sNetClientStrategy.getInterceptors();
        }
        return null;
    }

    public static List<Interceptor> getNetworkInterceptors() {
        if (sNetClientStrategy != null) {
            return sNetClientStrategy.getNetworkInterceptors();
        }
        return null;
    }

    /**
     * sendHttpResponse chooses between the SM and international clients with
     * AppConfigManager.isNetworkSmMode. These two come from OkHttpClientFactory and serve URLs
     * that are not in sNoVerifyUrlSet.
     */
    public static OkHttpClient getSmClient(Context context) {
        return OkHttpClientFactory.getInstance(context).getSmClient();
    }

    public static OkHttpClient getInternationalClient(Context context) {
        return OkHttpClientFactory.getInstance(context).getInternationalClient();
    }

    /**
     * These two come from OkHttpClientFactoryWithNoVerify and serve only URLs that appear in
     * sNoVerifyUrlSet, unless a caller fetches them directly.
     */
    public static OkHttpClient getSmClientWithNoVerify(Context context) {
        return OkHttpClientFactoryWithNoVerify.getInstance(context).getSmClient();
    }

    public static OkHttpClient getInternationalClientNoVerify(Context context) {
        return OkHttpClientFactoryWithNoVerify.getInstance(context).getInternationalClient();
    }

}
