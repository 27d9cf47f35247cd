/*
 * Hosts the app's web page in a single full-screen WebView with JavaScript on, exposes a bridge
 * object to page script as window.android, loads the main page and asks for the phone-call
 * permission. The back key reads the shared static AppApplication.backType, which other code sets.
 */
package com.velmemex.wohomebox_user;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmemex.wohomebox_user.application.AppApplication;

public class MainActivity extends Activity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        setContentView(mWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        mWebView.setWebViewClient(new WebViewClient());
        // Registered before loadUrl so the first page already sees window.android.
        mWebView.addJavascriptInterface(new JavaScriptObject(this, mWebView, this), "android");
        mWebView.loadUrl(AppApplication.mainUrl);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
    }

    /**
     * 返回键：backType为"0"时退出，否则网页能后退就后退
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only "0" exits outright; null or "1" go back when history exists, else finish.
            if (!"0".equals(AppApplication.backType) && mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
