package com.velmemex.wohomebox_user;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velmemex.wohomebox_user.application.AppApplication;
import com.velmemex.wohomebox_user.update.UpdateActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** What the app does, through MainActivity as Android starts it and the bridge it registers on its WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** "done", encrypted as the servers do for the token "tok". */
    static final String DONE_FOR_TOK = "m0TsSdm5KzQ6KIRZT4FpfA==";

    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private JavaScriptObject bridge;

    @Before
    public void setUp() throws Exception {
        server.start(AppApplication.INNER_PORT);
        AppApplication.backType = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowWebView = shadowOf(webView);
        bridge = (JavaScriptObject) shadowWebView.getJavascriptInterface("android");
        shadowOf(activity).getNextStartedActivity(); // the CALL_PHONE request
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void awaitUrl(String url) throws InterruptedException {
        await(() -> url.equals(shadowWebView.getLastLoadedUrl()));
        assertEquals(url, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void startLoadsTheMainPageWithTheBridgeAndAsksToCall() {
        assertEquals(AppApplication.mainUrl, shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void nativeReqSignsTheRequestAndHandsTheDecryptedReplyToThePage() throws Exception {
        server.enqueue(new MockResponse().setBody(DONE_FOR_TOK));
        bridge.nativeReq("inner", "{}", "tok", "key", "cb", "sn1");
        RecordedRequest request = server.takeRequest(5, SECONDS);
        assertEquals("{}", request.getBody().readUtf8());
        JSONObject head = new JSONObject(request.getHeader("5ohome-head-params"));
        assertEquals("sn1", head.getString("sn"));
        assertEquals(AppApplication.CLIENT_ID, head.getString("cid"));
        assertEquals("tok", head.getString("uid"));
        assertEquals("62982784ac7a42ee7a510c740fe5ae8d", head.getString("sign")); // MD5 of "{}key"
        awaitUrl("javascript:cb('done')");
    }

    @Test
    public void nativeReqPassesPlainRepliesAndFailuresOnAndSendsNothingForAnUnknownType() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"avatar\":\"a\"}"));
        server.enqueue(new MockResponse().setBody("ERR_bad"));
        bridge.nativeReq("nowhere", "{}", "tok", null, "lost", "s");
        bridge.nativeReq("inner", null, "tok", null, "avatar", "s");
        assertEquals("{}", server.takeRequest(5, SECONDS).getBody().readUtf8());
        awaitUrl("javascript:avatar('{\\u0022avatar\\u0022:\\u0022a\\u0022}')");
        bridge.nativeReq("inner", "{}", "tok", null, "err", "s");
        awaitUrl("javascript:err('ERR_bad')");
        assertEquals(2, server.getRequestCount());
        server.shutdown();
        bridge.nativeReq("inner", "{}", "tok", null, "down", "s");
        await(() -> shadowWebView.getLastLoadedUrl().startsWith("javascript:down("));
        assertTrue(shadowWebView.getLastLoadedUrl(),
                shadowWebView.getLastLoadedUrl().startsWith("javascript:down('ERR_Failed to connect"));
    }

    @Test
    public void offlineTheNetStatusCallBackIsCalledInsteadOfTheServer() throws Exception {
        bridge.getNetStatus("net");
        await(() -> false);
        assertEquals(AppApplication.mainUrl, shadowWebView.getLastLoadedUrl());
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        bridge.getNetStatus("net");
        awaitUrl("javascript:net('false')");
        webView.loadUrl("about:blank");
        bridge.nativeReq("inner", "{}", "tok", null, "cb", "s");
        awaitUrl("javascript:net('false')");
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void updateAppOpensTheUpdateScreen() {
        bridge.updateApp("1");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("intent_key_is_update", false));
        bridge.updateApp("0");
        assertFalse(shadowOf(activity).getNextStartedActivity().getBooleanExtra("intent_key_is_update", true));
    }

    /** Opens the update screen as the page does, checks its text and taps its button. */
    private UpdateActivity tapUpdateScreen(String isUpdate, int text) {
        bridge.updateApp(isUpdate);
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(update.getString(text), ((TextView) update.findViewById(R.id.update_text)).getText().toString());
        update.findViewById(R.id.update_button).performClick();
        return update;
    }

    @Test
    public void updateScreenOpensTheStoreOrCloses() {
        UpdateActivity update = tapUpdateScreen("1", R.string.update_new);
        assertEquals("market://details?id=com.velmemex.wohomebox_user",
                shadowOf(update).getNextStartedActivity().getDataString());
        assertTrue(tapUpdateScreen("0", R.string.update_latest).isFinishing());
    }

    @Test
    public void backGoesBackInThePageUnlessBackTypeIsZero() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        bridge.controlSwitch("1");
        shadowWebView.setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        bridge.controlSwitch("0");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getHelpLoadsTheHelpPage() throws Exception {
        bridge.getHelp();
        awaitUrl(AppApplication.helpUrl);
        assertEquals("-1", AppApplication.backType);
    }

    @Test
    public void getNoticeServerGivesHostAndPort() throws Exception {
        JSONObject notice = new JSONObject(bridge.getNoticeServer());
        assertEquals(AppApplication.host, notice.getString("host"));
        assertEquals(AppApplication.port, notice.getInt("port"));
    }

    @Test
    public void dialogCallsOnlyWithThePermission() {
        bridge.dialog("10086");
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        bridge.dialog("10086");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void copyTextPutsTheTextOnTheClipboard() {
        bridge.copyText("copied");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void getImgHeadUrlHandsTheImageUrlToThePage() throws Exception {
        bridge.getImgHeadUrl("img");
        awaitUrl("javascript:img('{\"imgHeadUrl\":\"" + AppApplication.imageUrl + "\"}')");
    }
}
