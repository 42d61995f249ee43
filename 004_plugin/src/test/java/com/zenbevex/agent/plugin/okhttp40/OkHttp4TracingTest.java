/*
 * Runs the OkHttp checks again against OkHttp 4.2.2, reusing the shared static helpers for the
 * enqueue and unknown-host cases. It adds cases for a proxied call to the default port and for
 * which status codes count as errors. No URL parameters are configured here, so reported URIs are
 * bare paths.
 */
package com.zenbevex.agent.plugin.okhttp40;

import static com.zenbevex.agent.plugin.okhttp30.OkHttp3TracingTest.enqueueJoinsTheEnqueuingAction;
import static com.zenbevex.agent.plugin.okhttp30.OkHttp3TracingTest.nextExternal;
import static com.zenbevex.agent.plugin.okhttp30.OkHttp3TracingTest.unknownHostIsReported;
import static org.junit.Assert.assertEquals;

import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.TracedMethod;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Test;

/** Runs under the stand-in agent with this part as its plug-in, against OkHttp 4.2.2 alone. */
public class OkHttp4TracingTest {
    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient();

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Takes ended before the call, so nextExternal waits for the action this call produces and
     * returns its single external traced method.
     */
    private TracedMethod execute(String path) throws Exception {
        int ended = Agent.ENDED.size();
        client.newCall(new Request.Builder().url(server.url(path)).build()).execute().body().close();
        return nextExternal(ended);
    }

    @Test
    public void executeSendsTheOutboundHeaderAndReportsTheCall() throws Exception {
        server.enqueue(new MockResponse().setHeader(Agent.RESPONSE_HEADER, "server-data"));
        server.start();
        TracedMethod call = execute("/api?q=1");
        // The last ended action is expected to be this call's, whose id the server saw in the
        // agent's request header.
        assertEquals(Agent.ENDED.get(Agent.ENDED.size() - 1).id, server.takeRequest().getHeader(Agent.REQUEST_HEADER));
        // The query string is dropped because no URL parameters are configured.
        assertEquals("OkHttp http://" + server.getHostName() + ":" + server.getPort() + "/api", call.external.toString());
        assertEquals("server-data", call.inboundData);
    }

    @Test
    public void answeredCallOnTheDefaultPortIsReportedWithThatPort() throws Exception {
        server.enqueue(new MockResponse());
        server.start();
        // An HTTP proxy points at the mock server, so example.test never has to resolve. The
        // reported URL is expected to use the URL's default port 80, not the proxy's port.
        OkHttpClient proxied = client.newBuilder()
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.getHostName(), server.getPort()))).build();
        int ended = Agent.ENDED.size();
        proxied.newCall(new Request.Builder().url("http://example.test/api").build()).execute().body().close();
        assertEquals("OkHttp http://example.test:80/api", nextExternal(ended).external.toString());
    }

    @Test
    public void statusFrom400Other401IsAnExternalError() throws Exception {
        // Responses are served in this order, one for each call below.
        int[] codes = {200, 204, 401, 404, 500};
        for (int code : codes) {
            server.enqueue(new MockResponse().setResponseCode(code));
        }
        server.start();
        for (int code : codes) {
            TracedMethod call = execute("/status");
            // Only 404 and 500 are expected to record an HttpErrorCode; 401, though at least 400,
            // records none, like 200 and 204. The code is the assertion message.
            assertEquals(String.valueOf(code), code == 404 || code == 500 ? "[{HttpErrorCode=" + code + "}]" : "[]",
                    call.errors.toString());
        }
    }

    @Test
    public void unknownHostReachesTheCallerAndIsReported() throws Exception {
        unknownHostIsReported(client);
    }

    @Test
    public void enqueuedCallJoinsTheEnqueuingAction() throws Exception {
        server.enqueue(new MockResponse());
        server.start();
        enqueueJoinsTheEnqueuingAction(client, server.url("/async"));
    }
}
