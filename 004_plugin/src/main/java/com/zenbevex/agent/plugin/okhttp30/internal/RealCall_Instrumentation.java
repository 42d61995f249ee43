/*
 * Instruments OkHttp's RealCall so each call is traced and reported as an external request.
 * getResponse rewrites the request through OutboundWrapper before the original runs, computes the
 * reported path, then reports either the response with its headers or an unknown-host failure. The
 * nested AsyncCall instrumentation carries a token from creation to execute or cancel so that
 * async work joins the caller's trace.
 */
package com.zenbevex.agent.plugin.okhttp30.internal;

import com.zenbevex.agent.plugin.okhttp30.InboundWrapper;
import com.zenbevex.agent.plugin.okhttp30.OutboundWrapper;
import com.zenbevex.agent.plugin.okhttp30.UriUtils;
import com.tingyun.agent.proxy.external.ExternalMetrics;
import com.tingyun.api.agent.Tingyun;
import com.tingyun.api.agent.Token;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.datastore.GenericParameters;
import com.tingyun.api.agent.datastore.HttpParameters;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;
import com.tingyun.api.agent.inspect.NewField;

import java.net.URI;
import java.net.UnknownHostException;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * inspect for client
 *
 */
@Inspect(type = MatchType.ExactClass, originalName = "okhttp3.RealCall")
abstract class RealCall_Instrumentation {
    /**
     * Lets the traced method write its outbound headers into the wrapper, then returns the request
     * the wrapper rebuilt, which replaces the caller's request.
     */
    private static Request doOutboundCAT(Request request) {
        OutboundWrapper out = new OutboundWrapper(request);
        Tingyun.getAgent().getTracedMethod().addOutboundRequestHeaders(out);
        return  out.getRequestWithNRHeaders();
    }

    private static void handleUnknownHost(URI uri, String path, Exception e) {
        try {
            // Only unknown-host errors are reported, with generic parameters since no response
            // exists; other exceptions go unreported here.
            if(e instanceof UnknownHostException) {
                Tingyun.getTracedMethod().reportAsExternal(GenericParameters
                        .vendor("OkHttp")
                        .protocol(ExternalMetrics.getProtocol(uri))
                        .instance(ExternalMetrics.getHost(uri), ExternalMetrics.getPort(uri))
                        .uri(path)
                        .build());
            }
        } catch (Throwable t) {
            Tingyun.getAgent().getLogger().debug("Call_Inspect.handlerUnknowHost error", new Object[]{t});
        }
    }

    private static void processResponse(URI uri, String path, Response response) {
        // A null response is skipped; otherwise the response headers are read through
        // InboundWrapper.
        if (response != null) {
            Tingyun.getTracedMethod().reportAsExternal(HttpParameters
                    .vendor("OkHttp")
                    .protocol(ExternalMetrics.getProtocol(uri))
                    .instance(ExternalMetrics.getHost(uri), ExternalMetrics.getPort(uri))
                    .uri(path)
                    .inboundHeaders(new InboundWrapper(response))
                    .build());
        }
    }

    @Trace
    public Response execute() {
        return Inspecter.callOriginal();
    }

    @Trace
    public void enqueue(Callback responseCallback) {
        Inspecter.callOriginal();
    }

    @Trace
    Response getResponse(Request request, boolean forWebSocket) throws Exception {
        // Stays null if header injection or path building fails, and is then reported as is.
        String path = null;
        try {
            request = doOutboundCAT(request);
            path = UriUtils.getExternalParamPath(request);
        } catch (Throwable e) {
            Tingyun.getAgent().getLogger().debug("RealCall_Instrumentation.getResponse error", new Object[]{e});
        }

        Response response;
        try {
           // The original call's exception is rethrown after reporting, so the caller sees
           // OkHttp's own failure.
           response = Inspecter.callOriginal();
        } catch (Exception e) {
            handleUnknownHost(request.url().uri(), path, e);
            throw e;
        }

        // Reporting failures are only logged, so the response is returned even when reporting
        // breaks.
        try {
            processResponse(request.url().uri(), path, response);
        } catch (Throwable e) {
            Tingyun.getAgent().getLogger().debug("RealCall_Instrumentation.getResponse error", new Object[]{e});
        }

        return response;
    }

    @Inspect(type = MatchType.ExactClass, originalName = "okhttp3.RealCall$AsyncCall")
    abstract static class AsyncCall_Instrumentation {
        /**
         * Added to the async call, it holds the token taken from the current action when the call
         * is constructed.
         */
        @NewField
        private Token token;
        private AsyncCall_Instrumentation(Callback responseCallback, boolean forWebSocket) {
            token = Tingyun.getAgent().getAction().getToken();
        }

        @Trace(async = true)
        protected void execute() {
            try {
                // Linking and then clearing means whichever of execute or cancel runs first
                // consumes the token, and the other does nothing.
                if (token != null) {
                    token.linkAndExpire();
                    token = null;
                }
            } catch (Throwable e) {
                Tingyun.getAgent().getLogger().debug("AsyncCall_Instrumentation.execute error", new Object[]{e});
            }
            Inspecter.callOriginal();
        }

        @Trace(async = true)
        void cancel() {
            try {
                if (token != null) {
                    token.linkAndExpire();
                    token = null;
                }
            } catch (Throwable e) {
                Tingyun.getAgent().getLogger().debug("AsyncCall_Instrumentation.cancel error", new Object[]{e});
            }
            Inspecter.callOriginal();
        }
    }
}
