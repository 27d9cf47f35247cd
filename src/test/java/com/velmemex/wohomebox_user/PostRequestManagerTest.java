/*
 * Drives PostRequestManager.postJson against a MockWebServer on the inner port and records each
 * callback in order as a string. The post helper waits until the list reaches a running total, so
 * counts add up across calls within one test. Cases cover an encrypted reply being decrypted, a
 * SEC_ reply giving only onStart, and ERR_ replies, HTTP 500 and a refused connection giving
 * onError.
 */
package com.velmemex.wohomebox_user;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velmemex.wohomebox_user.application.AppApplication;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Native posts, through the PostRequestManager that AppApplication starts. */
@RunWith(RobolectricTestRunner.class)
public class PostRequestManagerTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * JUnit makes a new instance per test, so the list starts empty in each test.
     */
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server.start(AppApplication.INNER_PORT);
    }

    /**
     * The parameter is the total number of entries to wait for and hides the field, hence
     * PostRequestManagerTest.this.results in the callbacks.
     */
    private void post(String token, int results) throws InterruptedException {
        PostRequestManager.instance().postJson("inner", Collections.singletonMap("name", "x"), token, "key", "user/login",
                new PostRequestManager.HttpCallback() {
                    @Override
                    public void onStart() {
                        PostRequestManagerTest.this.results.add("start");
                    }

                    @Override
                    public void onSuccess(String result) {
                        PostRequestManagerTest.this.results.add("success:" + result);
                    }

                    @Override
                    public void onError(String errorStr) {
                        PostRequestManagerTest.this.results.add("error:" + errorStr);
                    }
                });
        // await polls for about five seconds and does not fail itself; the assertions that follow
        // do.
        MainActivityTest.await(() -> this.results.size() >= results);
    }

    @Test
    public void postJsonPostsTheObjectAndHandsOnTheDecryptedReply() throws Exception {
        // The body is encrypted for the token "tok", matching the token that post sends.
        server.enqueue(new MockResponse().setBody(MainActivityTest.DONE_FOR_TOK));
        post("tok", 2);
        RecordedRequest request = server.takeRequest(5, SECONDS);
        assertEquals("/user/login", request.getPath());
        assertEquals("{\"name\":\"x\"}", request.getBody().readUtf8());
        assertNotNull(request.getHeader("youyou-head-params"));
        assertEquals(Arrays.asList("start", "success:done"), results);
        assertEquals(2, ShadowLog.getLogsForTag("HttpApiManager").size()); // the network interceptor's
        // There is no @After, so the server is shut down here.
        server.shutdown();
    }

    @Test
    public void postJsonReportsErrorsAndNothingForSec() throws Exception {
        // Replies are served in queue order: SEC_, then ERR_, then 500.
        server.enqueue(new MockResponse().setBody("SEC_again"));
        server.enqueue(new MockResponse().setBody("ERR_denied"));
        server.enqueue(new MockResponse().setResponseCode(500));
        // A SEC_ reply yields only "start", so the wait is for one entry; takeRequest makes sure
        // it was served before the next post.
        post("tok", 1);
        server.takeRequest(5, SECONDS);
        // Three in all: this call's "start" plus its error from ERR_denied.
        post("tok", 3);
        post("tok", 5);
        server.shutdown();
        // With the server shut down the connection is refused, and the seventh entry is that
        // failure's message.
        post("tok", 7);
        assertEquals(Arrays.asList("start", "start", "error:ERR_denied", "start", "error:Server Error", "start"),
                results.subList(0, 6));
        assertTrue(results.get(6), results.get(6).startsWith("error:Failed to connect"));
    }
}
