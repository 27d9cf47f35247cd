/*
 * Sends POST requests from native code to one of four endpoints and reports results through an
 * HttpCallback. It is a singleton whose Handler binds to the thread that first calls instance().
 * init must run before postJson because it fills the type-to-URL map; until then every lookup is
 * null and nothing is sent. postJson serialises the payload with HttpHelp, builds the header and
 * body, appends sn to the endpoint and enqueues the call. The 2xx reply is decrypted and sorted by
 * the ERR_ and SEC_ markers before onSuccess or onError is posted through mHandler.
 */
package com.velmemex.wohomebox_user;

import android.os.Handler;
import android.util.Log;

import com.velmemex.wohomebox_user.application.AppApplication;
import com.velmemex.wohomebox_user.utils.HttpHelp;
import com.velmemex.wohomebox_user.utils.StringUtils;
import com.socks.library.KLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PostRequestManager {

    /**
     * Initialised with the singleton, so it belongs to the Looper of the thread that first calls
     * instance(); that thread needs a Looper.
     */
    private Handler mHandler = new Handler();

    /**
     * Header name under which the value built by HttpHelp is sent.
     */
    private static final String HEADER = "youyou-head-params";

    private HttpUrl OauthHttpUrl;
    private HttpUrl InnerHttpUrl;
    private HttpUrl OuterHttpUrl;
    private HttpUrl outerOauthHttpUrl;
    private Map<String, HttpUrl> httpUrlMap = new HashMap<String, HttpUrl>();
    /**
     * Rebuilt on every postJson call, with the logging interceptor attached.
     */
    private OkHttpClient client;
    /**
     * Markers searched for in decrypted replies: one containing ERR_ is an error, one containing
     * SEC_ but not ERR_ gets no callback, and anything else is a success.
     */
    public static final String SEC = "SEC_";
    public static final String ERR = "ERR_";
    public static final String NULL = "{}";

    public static final String REQ_TYPE_NATIVE_CAMERA = "req_type_native_camera";
    public static final String REQ_TYPE_OAUTH = "oauth";
    public static final String REQ_TYPE_INNER = "inner";
    public static final String REQ_TYPE_OUTER = "outer";
    public static final String REQ_TYPE_OUTER_OAUTH = "outerOauth";

    /**
     * Holder idiom: class initialisation creates INSTANCE on the first instance() call, and only
     * one instance, even under concurrent first calls, without locking.
     */
    private static class LazyHolder {
        private static final PostRequestManager INSTANCE = new PostRequestManager();
    }

    private PostRequestManager() {
    }

    public static PostRequestManager instance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Must run before postJson; calling it again rebuilds the URLs and overwrites the same four
     * keys.
     */
    public void init() {
        OauthHttpUrl = new HttpUrl.Builder()
                .scheme(AppApplication.SCHEME)
                .host(AppApplication.OAUTH_URL)
                .port(AppApplication.OAUTH_PORT).build();

        InnerHttpUrl = new HttpUrl.Builder()
                .scheme(AppApplication.SCHEME)
                .host(AppApplication.INNER_URL)
                .port(AppApplication.INNER_PORT).build();

        OuterHttpUrl = new HttpUrl.Builder()
                .scheme(AppApplication.SCHEME)
                .host(AppApplication.OUTER_URL)
                .port(AppApplication.OUTER_PORT).build();

        outerOauthHttpUrl = new HttpUrl.Builder()
                .scheme(AppApplication.SCHEME)
                .host(AppApplication.OUTER_OAUTH_URL)
                .port(AppApplication.OUTER_OAUTH_PORT).build();
        httpUrlMap.put(REQ_TYPE_OAUTH, OauthHttpUrl);
        httpUrlMap.put(REQ_TYPE_INNER, InnerHttpUrl);
        httpUrlMap.put(REQ_TYPE_OUTER, OuterHttpUrl);
        httpUrlMap.put(REQ_TYPE_OUTER_OAUTH, outerOauthHttpUrl);
    }

    /**
     * Logs the URL, connection and headers before sending, and the elapsed time after, e.g.
     * 12,345,678 ns logs as 12.3ms; as a network interceptor it sees each request as it goes on
     * the wire.
     */
    private Interceptor getNetWorkInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                long t1 = System.nanoTime();
                Log.d("HttpApiManager", String.format("Sending request %s on %s%n%s",
                        request.url(), chain.connection(), request.headers()));

                Response response = chain.proceed(request);
                long t2 = System.nanoTime();

                Log.d("HttpApiManager", String.format("Received response for %s in %.1fms%n%s",
                        response.request().url(), (t2 - t1) / 1e6d, response.headers()));

                return response;
            }
        };
    }

    public void postJson(String httpType, Object o, String token, String accessTokenKey, String sn,final HttpCallback callback) {
        KLog.d("sn:" + sn);
        KLog.d("type:" + httpType);
        KLog.d("accessToken:" + (token == null ? "null" : "***"));
        KLog.d("accessTokenKey:" + (accessTokenKey == null ? "null" : "***"));
        client = new OkHttpClient.Builder().addNetworkInterceptor(getNetWorkInterceptor()).build();
        String content = HttpHelp.processInfo(o);
        final String header = HttpHelp.createHttpHeader(sn, content, AppApplication.CLIENT_ID, token, accessTokenKey);
        final RequestBody requestBody = HttpHelp.createRequestBody(content, token);
        HttpUrl httpUrl = httpUrlMap.get(httpType);
        Log.d("PostRequestManager", "httpUrl:" + httpUrl);
        Log.d("PostRequestManager", "header:" + header);
        Log.d("PostRequestManager", "requestBody:" + requestBody);
        if (httpUrl != null) {
            Log.d("PostRequestManager", "httpUrl+sn:" + httpUrl + sn);
            Request request = new Request.Builder()
                    .post(requestBody)
                    .addHeader(HEADER, header)
                    .url(httpUrl + sn)
                    .build();
            // onStart runs synchronously on the caller's thread, while onSuccess and onError are
            // posted to mHandler.
            onStart(callback);
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    onError(callback, e.getMessage());
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only 2xx bodies are decrypted with token; a non-2xx response reports its
                    // status message and is closed explicitly because its body is never read.
                    if (response.isSuccessful()) {
                         String returnMsg = StringUtils.contentDecryption(response.body().string(), false, token);
                         if (returnMsg.contains(ERR)) {
                             onError(callback, returnMsg);
                         } else if (!returnMsg.contains(SEC)) {
                             onSuccess(callback, returnMsg);
                         }
                    } else {
                        onError(callback, response.message());
                        response.close();
                    }
                }
            });
        }
    }

    private void onStart(HttpCallback      callback) {
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * A null callback is ignored, and a non-null one runs on mHandler's thread.
     */
    private void onSuccess(HttpCallback callback, final String data) {
        if (callback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(data);
                }
            });
        }
    }
    private void onError(HttpCallback callback, final String msg) {
        if (callback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(msg);
                }
            });
        }
    }
    /**
     * Subclass this to receive results; only onSuccess must be implemented, while onStart and
     * onError do nothing by default.
     */
    public static abstract class HttpCallback {
        /**
         * 开始
         */
        public void onStart() {

        }

        /**
         * 成功
         *
         * @param result 返回的内容
         */
        public abstract void onSuccess(String result);

        /**
         * 失败
         *
         * @param errorStr 返回失败说明
         */
        public void onError(String errorStr) {

        }
    }
}
