/*
 * Hooks OkHttp's exchange codec interface so that outbound tracing headers are added before
 * request headers are written. Reading response headers is left to the original method.
 */
package com.zenbevex.agent.plugin.okhttp40.internal.http;

import com.zenbevex.agent.plugin.okhttp40.Util;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

import okhttp3.Request;
import okhttp3.Response;

@Inspect(originalName = "okhttp3.internal.http.ExchangeCodec", type = MatchType.Interface)
public abstract class ExchangeCodec_Inspect {

	public void writeRequestHeaders(Request request) {
		// Rebinds the parameter to the request carrying the added headers before the original
		// runs.
		request = Util.doOutboundCAT(request);
		Inspecter.callOriginal();
	}

	public Response.Builder readResponseHeaders(boolean expectContinue) {
		return Inspecter.callOriginal();
	}
}
