/*
 * A Robolectric test that works as a driver: it starts the manifest's launcher activity, grants
 * what it asked for, and finds the WebView and its first registered script interface. For each
 * non-blank line of the file named by the system property "calls", it presses back or invokes
 * matching @JavascriptInterface methods, then polls the main looper for the first visible effect:
 * a new load, a started activity, a clipboard change or finishing. Without the property it only
 * prints the start line.
 */
package com.velmemex.wohomebox_user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * The start, not a test: {@code mvn -q test -Dtest=Launch -Dcalls=FILE} starts the app as Android
 * does, then plays the web page: each FILE line is a JSON array ["method", "arg", ...] called on the
 * bridge, or ["back"] for the back key; after each it prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the MAIN/LAUNCHER activity from the manifest, so the started class follows the
        // manifest rather than being fixed here.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
        // Grants exactly the permissions of the last request, so later bridge calls that check
        // them behave as on a device where the user agreed.
        shadowOf(app).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Popped so that the first played line does not report it as its own effect.
        shadowOf(activity).getNextStartedActivity(); // the permission request, answered above
        ShadowWebView web = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        Field field = ShadowWebView.class.getDeclaredField("javascriptInterfaces");
        field.setAccessible(true);
        // ShadowWebView keeps its interfaces in a private field, hence the reflection; the first
        // entry is taken, which is the bridge when only one is registered.
        Map.Entry<String, Object> bridge = ((Map<String, Object>) field.get(web)).entrySet().iterator().next();
        System.out.println("started " + activity.getClass().getName() + ", loaded " + web.getLastLoadedUrl()
                + ", bridge window." + bridge.getKey());
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        String calls = System.getProperty("calls");
        for (String line : calls == null ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(calls))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            JSONArray call = new JSONArray(line);
            // Snapshots taken before the call so the loop below can tell what changed.
            String url = web.getLastLoadedUrl();
            ClipData clip = clipboard.getPrimaryClip();
            if (call.getString(0).equals("back")) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                for (Method method : bridge.getValue().getClass().getMethods()) {
                    // Matches on name, argument count and the annotation; every overload that
                    // matches is invoked, e.g. ["dialog","10086"] calls dialog("10086").
                    if (method.getName().equals(call.getString(0)) && method.getParameterCount() == call.length() - 1
                            && method.isAnnotationPresent(JavascriptInterface.class)) {
                        Object[] args = new Object[call.length() - 1];
                        for (int i = 0; i < args.length; i++) {
                            // getString turns non-string values into text, so 5 arrives as "5"; a
                            // JSON null arrives as null.
                            args[i] = call.isNull(i + 1) ? null : call.getString(i + 1);
                        }
                        Object result = method.invoke(bridge.getValue(), args);
                        if (result != null) {
                            System.out.println("  returned " + result);
                        }
                    }
                }
            }
            String done = null;
            // Up to 60 rounds of 50 ms, about three seconds, stopping at the first effect; checks
            // run in the order load, start, clipboard, finish.
            for (int i = 0; i < 60 && done == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (web.getLastLoadedUrl() != url) { // a new load, even of the same text
                    done = "loaded " + web.getLastLoadedUrl();
                } else if (started != null) {
                    done = "started " + started.getAction() + " " + started.getDataString() + " "
                            + started.getComponent() + " " + started.getExtras();
                } else if (!Objects.equals(clip, clipboard.getPrimaryClip())) {
                    done = "clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText();
                } else if (activity.isFinishing()) {
                    done = "the app finished";
                }
                Thread.sleep(50);
            }
            // "nothing else" means no effect showed within the polling window.
            System.out.println("  " + (done == null ? "nothing else" : done));
        }
    }
}
