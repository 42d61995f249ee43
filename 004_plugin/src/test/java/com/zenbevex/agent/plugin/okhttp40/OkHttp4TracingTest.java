package com.zenbevex.agent.plugin.okhttp40;

import static com.zenbevex.agent.plugin.okhttp30.OkHttp3TracingTest.nextExternal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.TracedMethod;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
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
        assertEquals(Agent.ENDED.get(Agent.ENDED.size() - 1).id, server.takeRequest().getHeader(Agent.REQUEST_HEADER));
        assertEquals("OkHttp http://" + server.getHostName() + ":" + server.getPort() + "/api", call.external.toString());
        assertEquals("server-data", call.inboundData);
    }

    @Test
    public void statusAbove200Other401IsAnExternalError() throws Exception {
        int[] codes = {200, 401, 404, 500};
        for (int code : codes) {
            server.enqueue(new MockResponse().setResponseCode(code));
        }
        server.start();
        for (int code : codes) {
            TracedMethod call = execute("/status");
            assertEquals(String.valueOf(code), code == 404 || code == 500 ? "[{HttpErrorCode=" + code + "}]" : "[]",
                    call.errors.toString());
        }
    }

    @Test
    public void unknownHostReachesTheCallerAndIsReported() throws Exception {
        int ended = Agent.ENDED.size();
        assertThrows(UnknownHostException.class,
                () -> client.newCall(new Request.Builder().url("http://no-such-host.invalid/").build()).execute());
        TracedMethod call = nextExternal(ended);
        assertEquals("OkHttp http://no-such-host.invalid:80/", call.external.toString());
        assertNull(call.external.inboundHeaders);
    }

    @Test
    public void enqueuedCallJoinsTheEnqueuingAction() throws Exception {
        server.enqueue(new MockResponse());
        server.start();
        final BlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(1);
        int ended = Agent.ENDED.size();
        client.newCall(new Request.Builder().url(server.url("/async")).build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                answers.add(e);
            }

            public void onResponse(Call call, Response response) {
                answers.add(response.code());
                response.body().close();
            }
        });
        assertEquals(200, answers.poll(5, TimeUnit.SECONDS));
        assertEquals("/async", nextExternal(ended).external.uri);
        assertEquals("Java/okhttp3.RealCall/enqueue", Agent.ENDED.get(ended).tracedMethods.get(0).metricName);
    }
}
