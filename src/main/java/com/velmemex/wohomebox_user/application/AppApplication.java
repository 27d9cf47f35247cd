/*
 * Holds app-wide settings as static fields: the scheme, host and port of the oauth, inner, outer
 * and outer-oauth servers, the client id, the push server, and page and image URLs built on the
 * outer server. Two mutable statics carry state between the page bridge and the activities, and
 * the process start initialises the PostRequestManager singleton.
 */
package com.velmemex.wohomebox_user.application;

import android.app.Application;

import com.velmemex.wohomebox_user.PostRequestManager;

public class AppApplication extends Application {

    // The servers' addresses: this machine's stand-in here; the real servers' addresses go here.
    public static final String SCHEME = "http";
    public static final String OAUTH_URL = "localhost";
    public static final int OAUTH_PORT = 8081;
    public static final String INNER_URL = "localhost";
    public static final int INNER_PORT = 8082;
    public static final String OUTER_URL = "localhost";
    public static final int OUTER_PORT = 8083;
    public static final String OUTER_OAUTH_URL = "localhost";
    public static final int OUTER_OAUTH_PORT = 8084;
    public static final String CLIENT_ID = "wohomebox_user";

    // 消息推送服务器
    public static final String host = "localhost";
    public static final int port = 8085;

    // 页面与图片，放在外网服务器上
    private static final String OUTER_SITE = SCHEME + "://" + OUTER_URL + ":" + OUTER_PORT;
    public static final String mainUrl = OUTER_SITE + "/index.html";
    public static final String helpUrl = OUTER_SITE + "/help.html";
    public static final String imageUrl = OUTER_SITE + "/images/";

    public static String isNetStatusCallBack;
    /**
     * Read by MainActivity.onKeyDown: "0" makes back finish, null until something sets it.
     */
    public static String backType;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so later instance() calls find
        // the manager initialised.
        PostRequestManager.instance().init();
    }
}
