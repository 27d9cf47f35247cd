/*
 * Bridges pages in a WebView to native features: network requests, the update screen, back-key
 * mode, the help page, server lookups, phone calls and the clipboard. JavaScript calls its
 * @JavascriptInterface methods on a background bridge thread. Results go back by loading a
 * "javascript:callback('...')" URL, which is always posted to the UI thread through the WebView or
 * mHandler. nativeReq looks up the request type in a map of four endpoint URLs built in the
 * constructor, POSTs with OkHttp, decrypts the reply unless it is a JSON object with an "avatar"
 * key, and escapes it before injection. getNetStatus stores the callback name that nativeReq later
 * uses to report that no network is available.
 */
package com.velmemex.wohomebox_user;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velmemex.wohomebox_user.application.AppApplication;
import com.velmemex.wohomebox_user.update.UpdateActivity;
import com.velmemex.wohomebox_user.utils.HttpHelp;
import com.velmemex.wohomebox_user.utils.NetworkUtil;
import com.velmemex.wohomebox_user.utils.StringUtils;
import com.socks.library.KLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the Context for system services, the WebView that all replies are loaded into, and the
 * Activity used for UI-thread work and for starting the update screen.
 */
public class JavaScriptObject {

    private Context mContext;
    private WebView mWebView;
    private Activity activity;

    public static final String REQ_TYPE_NATIVE_CAMERA = "req_type_native_camera";
    /**
     * These four values are the keys of httpUrlMap, so the type passed to nativeReq has to equal
     * one of them for a request to be sent.
     */
    public static final String REQ_TYPE_OAUTH = "oauth";
    public static final String REQ_TYPE_INNER = "inner";
    public static final String REQ_TYPE_OUTER = "outer";
    public static final String REQ_TYPE_OUTER_OAUTH = "outerOauth";

    private HttpUrl OauthHttpUrl;
    private HttpUrl InnerHttpUrl;
    private HttpUrl OuterHttpUrl;
    private HttpUrl outerOauthHttpUrl;
    /**
     * Maps request type to endpoint root; it is filled once in the constructor and only read
     * afterwards.
     */
    private Map<String, HttpUrl> httpUrlMap = new HashMap<String, HttpUrl>();
    /**
     * Created with the constructing thread's Looper, so the OkHttp callbacks in nativeReq hand
     * their WebView calls to that thread; construction therefore needs a thread with a Looper,
     * normally the UI thread.
     */
    private Handler mHandler = new Handler();

    public JavaScriptObject(Context context, WebView webView, Activity activity) {
        this.mContext = context;
        this.mWebView = webView;
        this.activity = activity;

        // Each endpoint is only scheme, host and port with no path, so nativeReq POSTs to the
        // server root.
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
        // Only these keys are registered, so any other type, including null, yields no URL.
        httpUrlMap.put(REQ_TYPE_OAUTH, OauthHttpUrl);
        httpUrlMap.put(REQ_TYPE_INNER, InnerHttpUrl);
        httpUrlMap.put(REQ_TYPE_OUTER, OuterHttpUrl);
        httpUrlMap.put(REQ_TYPE_OUTER_OAUTH, outerOauthHttpUrl);
    }

    /**
     * JavaInterface调用Js代码。
     *
     * @param type   请求类型
     * @param param  请求参数
     * @param method js回调函数
     */
    @JavascriptInterface
    public void nativeReq(final String type, final String param, final String token, final String tk,
                          final String method, final String sn) {
        // When offline, no request is attempted and the per-request method is not called; the
        // callback name last stored by getNetStatus receives 'false' instead.
        boolean bln = NetworkUtil.isNetWorkAvailable(mContext);
        Log.d("JavaScriptObject", "bln:" + bln);
        if (!bln) {
            String callBack = AppApplication.isNetStatusCallBack;
            Log.d("JavaScriptObject", callBack);
            // If getNetStatus stored "onNet", this builds "javascript:onNet('false')".
            final String jsMethod = "javascript:" + callBack + "('false')";
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(jsMethod);
                }
            });
        } else {
            KLog.d("sn:" + sn);
            KLog.d("method:" + method);
            KLog.d("content:" + param);
            KLog.d("type:" + type);
            // Token values are masked so the log shows only whether they were supplied.
            KLog.d("accessToken:" + (token == null ? "null" : "***"));
            KLog.d("accessTokenKey:" + (tk == null ? "null" : "***"));
            // A new client replaces the one from the previous call; only this method uses it.
            client = new OkHttpClient();
            // sn, param, the client id and both token values feed the header, while param and
            // token feed the body.
            final String header = HttpHelp.createHttpHeader(sn, param, AppApplication.CLIENT_ID, token, tk);
            Log.d("JavaScriptObject", header);
            final RequestBody requestBody = HttpHelp.createRequestBody(param, token);
            // An unknown type leaves httpUrl null and the method returns without invoking method,
            // so the page receives no reply.
            HttpUrl httpUrl = httpUrlMap.get(type);
            if (httpUrl != null) {
                Request request = new Request.Builder()
                        .post(requestBody)
                        .addHeader("5ohome-head-params", header)
                        .url(httpUrl)
                        .build();
                // enqueue runs the call on OkHttp's dispatcher thread, and both callbacks below
                // run there, so every WebView call is posted through mHandler.
                client.newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Failures go to the same JS method with the ERR_ prefix, e.g. a message
                        // "timeout" arrives as 'ERR_timeout'.
                        final String msg = PostRequestManager.ERR + e.getMessage();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript:" + method + "('" + escapeJsString(msg) + "')");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read as text whatever the HTTP status; an empty body skips
                        // decryption and is passed on as an empty string.
                        String returnMsg = response.body().string();
                        if (!TextUtils.isEmpty(returnMsg)) {
                            try {
                                // A reply that parses as a JSON object containing "avatar" is
                                // forwarded unchanged; any other JSON object, or text that is not
                                // a JSON object (caught below), goes through contentDecryption
                                // with token.
                                JSONObject jsonObject = new JSONObject(returnMsg);
                                if (!jsonObject.has("avatar")) {
                                    returnMsg = StringUtils.contentDecryption(returnMsg, false, token);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                returnMsg = StringUtils.contentDecryption(returnMsg, false, token);
                            }
                        }
                        final String msg = returnMsg;
                        Log.d("JavaScriptObject", msg);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // escapeJsString keeps the payload inside the single-quoted
                                // literal, e.g. it's becomes it\'s.
                                String jsMethod = "javascript:" + method + "('" + escapeJsString(msg) + "')";
                                Log.d("JavaScriptObject", jsMethod);
                                mWebView.loadUrl(jsMethod);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * 打开更新页面
     */
    @JavascriptInterface
    public void updateApp(String isUpdate) {
        // Only "0" and "1" open UpdateActivity, with the intent_key_is_update extra false or true
        // respectively; any other value, null included, does nothing.
        if ("0".equals(isUpdate)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent in = new Intent();
                    in.setClass(mContext, UpdateActivity.class);
                    in.putExtra("intent_key_is_update", false);
                    // Request code 1000 is what the hosting Activity receives back with the
                    // result.
                    activity.startActivityForResult(in, 1000);
                }
            });
        } else if ("1".equals(isUpdate)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent in = new Intent();
                    in.setClass(mContext, UpdateActivity.class);
                    in.putExtra("intent_key_is_update", true);
                    activity.startActivityForResult(in, 1000);
                }
            });
        }
    }

    /**
     * 控制返回键
     */
    @JavascriptInterface
    public void controlSwitch(String backType) {
        Log.d("MainActivity", "AppApplication.oneOpen:" + backType);
        // Stored in a static field on AppApplication so it outlives this object; getHelp
        // overwrites it with "-1".
        AppApplication.backType = backType;
    }

    /**
     * 加载帮助页面
     */
    @JavascriptInterface
    public void getHelp() {
        // Sets back mode to "-1" before loading the help page, replacing whatever controlSwitch
        // stored.
        AppApplication.backType = "-1";
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(AppApplication.helpUrl);
            }
        });
    }

    @JavascriptInterface
    public String getNoticeServer() {
        Map<String, Object> noticeServerMap = new HashMap<String, Object>();
        noticeServerMap.put("host", AppApplication.host);
        noticeServerMap.put("port", AppApplication.port);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(noticeServerMap);
    }

    @JavascriptInterface
    public void dialog(String phoneNum) {
        // The number is put into the tel: URI as given; ACTION_CALL dials without the user
        // confirming, and NEW_TASK lets the call start even when mContext is not an Activity.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without the CALL_PHONE grant, the call is silently skipped; no permission is requested
        // here.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            mContext.startActivity(intent);
        }
    }

    /**
     * 调用本地复制功能，完成复制文字功能
     */
    @JavascriptInterface
    public void copyText(String copyData) {
        ClipboardManager clipboardManager = (ClipboardManager) mContext
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The text replaces whatever was on the primary clip, under the fixed label "label".
        ClipData clipData = ClipData.newPlainText("label", copyData);
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * js获取图片根路径
     */
    @JavascriptInterface
    public void getImgHeadUrl(String callBack) {
        Map<String, Object> fileServerMap = new HashMap<String, Object>();
        fileServerMap.put("imgHeadUrl", AppApplication.imageUrl);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String returnMsg = gson.toJson(fileServerMap);
        // The reply is delivered asynchronously to callBack, e.g. cb('{"imgHeadUrl":"..."}').
        final String jsMethod = "javascript:" + callBack + "('" + returnMsg + "')";
        Log.d("JavaScriptObject", "getImgHeadUrl: " + jsMethod);
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(jsMethod);
            }
        });
    }

    /**
     * Reassigned on each online nativeReq call, which is its only user.
     */
    private OkHttpClient client;

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c < 0x20 || c == '"' || c == '%' || c == '<' || c == '>'
                    || c == '\u2028' || c == '\u2029') {
                // Four hex digits are enough because a Java char is 16 bits.
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @JavascriptInterface
    public void getNetStatus(String callBack) {
        // The callback is stored before the check so that later offline nativeReq calls can reuse
        // it; when online, nothing is sent back.
        AppApplication.isNetStatusCallBack = callBack;
        boolean bln = NetworkUtil.isNetWorkAvailable(mContext);
        Log.d("JavaScriptObject", "bln:" + bln);
        if (!bln) {
            Log.d("JavaScriptObject", callBack);
            final String jsMethod = "javascript:" + callBack + "('false')";
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(jsMethod);
                }
            });
        }
    }
}
