/*
 * Marks three HttpEngine steps (sending the request, reading the response and reading the network
 * response) as traced, each delegating unchanged to the original through Inspecter.callOriginal.
 */
package com.zenbevex.agent.plugin.okhttp30.internal.http;

import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

import okhttp3.Response;

/**
 * inspect for client
 *
 */

@Inspect(type = MatchType.ExactClass, originalName = "okhttp3.internal.http.HttpEngine")
public abstract class HttpEngine_Inspect {
    @Trace
    private Response readNetworkResponse() {
        return Inspecter.callOriginal();
    }

    @Trace
    public void sendRequest() {
        Inspecter.callOriginal();
    }

    @Trace
    public void readResponse() {
        Inspecter.callOriginal();
    }
}
