/*
 * Traces the four HttpStream stages of a request: writing the request headers and body, reading
 * the response headers and opening the response body. The match is by interface, so the
 * instrumentation targets implementations of HttpStream, and each method simply runs the original.
 */
package com.zenbevex.agent.plugin.okhttp30.internal.http;

import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.RetryableSink;

/**
 * inspect for client
 *
 */

@Inspect(type = MatchType.Interface, originalName = "okhttp3.internal.http.HttpStream")
public abstract class HttpStream_Instrumentation {
    @Trace
    public void writeRequestHeaders(Request request) {
        Inspecter.callOriginal();
    }

    @Trace
    public Response.Builder readResponseHeaders() {
        return Inspecter.callOriginal();
    }

    @Trace
    public void writeRequestBody(RetryableSink requestBody) {
        Inspecter.callOriginal();
    }

    @Trace
    public ResponseBody openResponseBody(Response response) {
        return Inspecter.callOriginal();
    }
}
