/*
 * Posts a body that VerifyServer refuses and checks that postAsync tries exactly maxRetries times
 * before calling onFailure.
 */
package com.ralvodex.sdk.purchase.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvodex.sdk.purchase.VerifyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpClient2Test {

    @Test
    public void refusedBodyIsPostedMaxRetriesTimesThenFails() throws Exception {
        VerifyServer server = new VerifyServer();
        HttpRequest request = new HttpRequest(server.url("/verify"));
        final BlockingQueue<String> outcome = new LinkedBlockingQueue<>();

        // The sign field is plain text rather than an encoded value, so every attempt is refused.
        HttpClient2.postAsync(request, "{\"sign\":\"not signed\"}", new HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                outcome.add("response");
            }

            @Override
            public void onFailure(HttpRequest req, IOException ex) {
                outcome.add("failure");
            }
        });

        // onResponse would queue "response"; poll gives null if nothing arrives within 20 seconds.
        assertEquals("failure", outcome.poll(20, TimeUnit.SECONDS));
        // With the default of 3, the server counts exactly 3 posts.
        assertEquals(request.maxRetries, server.posts.get());
        // Ensures that more than one attempt is really made, so the retry path is exercised.
        assertTrue(request.maxRetries > 1);
        server.stop();
    }
}
