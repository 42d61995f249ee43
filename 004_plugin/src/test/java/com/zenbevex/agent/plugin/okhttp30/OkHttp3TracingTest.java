/*
 * Checks the OkHttp 3 plug-in against a MockWebServer. A synchronous call is expected to send the
 * action id in the agent's request header and read the agent's response header as inbound data. It
 * should also report the URL with configured query and header parameters and trace OkHttp's
 * internal engine and stream methods. An enqueued call is expected to join the action that
 * enqueued it, and an unknown host still reaches the caller and is reported. The three static
 * helpers are public so the OkHttp 4 test reuses them, and each test reads the shared Agent.ENDED
 * list by index from its size before the call.
 */
package com.zenbevex.agent.plugin.okhttp30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.TracedMethod;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Test;

/** Runs under the stand-in agent with this part as its plug-in, against OkHttp 3.3.1. */
public class OkHttp3TracingTest {
    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient();

    @After
    public void tearDown() throws IOException {
        // Agent.externalUrlParams is static and shared across tests, so it is cleared after each
        // one.
        Agent.externalUrlParams = null;
        server.shutdown();
    }

    /** The next action to end, with its one external call. */
    public static TracedMethod nextExternal(int ended) throws InterruptedException {
        // An action may end on another thread after the caller returns, so this polls up to 500
        // times 10 ms, about 5 seconds. It then requires exactly one traced method with an
        // external call.
        for (int wait = 0; Agent.ENDED.size() <= ended && wait < 500; wait++) {
            Thread.sleep(10);
        }
        List<TracedMethod> externals = new ArrayList<TracedMethod>();
        for (TracedMethod method : Agent.ENDED.get(ended).tracedMethods) {
            if (method.external != null) {
                externals.add(method);
            }
        }
        assertEquals(1, externals.size());
        return externals.get(0);
    }

    @Test
    public void executeSendsTheOutboundHeaderAndReportsTheCall() throws Exception {
        server.enqueue(new MockResponse().setHeader(Agent.RESPONSE_HEADER, "server-data").setBody("ok"));
        server.enqueue(new MockResponse().setBody("ok"));
        server.start();
        String api = "http://127.0.0.1:" + server.getPort() + "/api";
        // The first list names query parameter q and the third names header X-Id, which is how the
        // expected external URL gains q=1&X-Id=7. The second list is empty.
        Agent.externalUrlParams = Collections.singletonMap(api, Arrays.asList(
                Collections.singletonList("q"), Collections.<String>emptyList(), Collections.singletonList("X-Id")));
        // The index the next ended action will take.
        int ended = Agent.ENDED.size();
        // The first queued response carries the agent's response header; closing the body releases
        // the connection.
        client.newCall(new Request.Builder().url(api + "?q=1").header("X-Id", "7").build()).execute().body().close();

        // Read without waiting, so the synchronous call's action must already have ended when
        // execute and close return.
        Action action = Agent.ENDED.get(ended);
        // The server is expected to have received this action's id in the agent's request header.
        assertEquals(action.id, server.takeRequest().getHeader(Agent.REQUEST_HEADER));
        TracedMethod call = nextExternal(ended);
        assertEquals("OkHttp http://127.0.0.1:" + server.getPort() + "/api?q=1&X-Id=7", call.external.toString());
        // The response header's value is expected as the call's inbound data.
        assertEquals("server-data", call.inboundData);
        List<String> traced = new ArrayList<String>();
        for (TracedMethod method : action.tracedMethods) {
            traced.add(method.metricName);
        }
        // These names are OkHttp 3.3's internal HttpEngine and Http1xStream methods; containsAll
        // allows other traced methods as well.
        assertTrue(traced.toString(), traced.containsAll(Arrays.asList("Java/okhttp3.internal.http.HttpEngine/sendRequest",
                "Java/okhttp3.internal.http.HttpEngine/readResponse", "Java/okhttp3.internal.http.HttpEngine/readNetworkResponse",
                "Java/okhttp3.internal.http.Http1xStream/writeRequestHeaders", "Java/okhttp3.internal.http.Http1xStream/readResponseHeaders",
                "Java/okhttp3.internal.http.Http1xStream/openResponseBody")));

        // Without configured parameters the uri is the bare path.
        Agent.externalUrlParams = null;
        // This call takes the second queued response, which has no agent header, and its action is
        // expected at index ended + 1.
        client.newCall(new Request.Builder().url(api + "?q=1").header("X-Id", "7").build()).execute().body().close();
        assertEquals("/api", nextExternal(ended + 1).external.uri);
    }

    @Test
    public void enqueuedCallJoinsTheEnqueuingAction() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        server.start();
        enqueueJoinsTheEnqueuingAction(client, server.url("/async"));
    }

    /** The callback gets the response; the call on the dispatcher thread joins the enqueuing action. */
    public static void enqueueJoinsTheEnqueuingAction(OkHttpClient client, HttpUrl url) throws Exception {
        // Capacity 1 holds the single answer: the response code, or the IOException the callback
        // receives.
        final BlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(1);
        int ended = Agent.ENDED.size();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                answers.add(e);
            }

            public void onResponse(Call call, Response response) {
                answers.add(response.code());
                response.body().close();
            }
        });
        // Waits up to 5 seconds for the callback; if the call fails, the queued exception makes
        // this comparison fail.
        assertEquals(200, answers.poll(5, TimeUnit.SECONDS));
        assertEquals(url.encodedPath(), nextExternal(ended).external.uri);
        // The enqueuing action's first traced method is expected to be RealCall.enqueue, and its
        // one external call carries the dispatched request's path.
        assertEquals("Java/okhttp3.RealCall/enqueue", Agent.ENDED.get(ended).tracedMethods.get(0).metricName);
    }

    @Test
    public void unknownHostReachesTheCallerAndIsReported() throws Exception {
        unknownHostIsReported(client);
    }

    /** OkHttp's own UnknownHostException reaches the caller; the call is reported without inbound headers. */
    public static void unknownHostIsReported(OkHttpClient client) throws Exception {
        int ended = Agent.ENDED.size();
        // The reserved .invalid domain never resolves, so the call fails with
        // UnknownHostException.
        assertThrows(UnknownHostException.class,
                () -> client.newCall(new Request.Builder().url("http://no-such-host.invalid/").build()).execute());
        TracedMethod call = nextExternal(ended);
        // The default port 80 is expected in the reported URL even though the request names none.
        assertEquals("OkHttp http://no-such-host.invalid:80/", call.external.toString());
        // No response arrived, so no inbound headers are expected.
        assertNull(call.external.inboundHeaders);
    }
}
