/*
 * Instruments OkHttp's call class to trace synchronous execute and asynchronous enqueue calls, and
 * reports each finished exchange as an external call. getResponseWithInterceptorChain is the hook.
 * On success, processResponse records error statuses and reports the call with its response
 * headers. On an exception, handleUnknownHost reports the call without inbound headers, and the
 * exception is rethrown. The nested async wrapper takes a token when it is constructed and links
 * it in run, so work on the executor thread joins the transaction that started it.
 */
package com.zenbevex.agent.plugin.okhttp40.internal;

import com.zenbevex.agent.plugin.okhttp40.InboundWrapper;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.TracedMethod;
import com.tingyun.agent.proxy.external.ExternalMetrics;
import com.tingyun.api.agent.Tingyun;
import com.tingyun.api.agent.Token;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.datastore.HttpParameters;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;
import com.tingyun.api.agent.inspect.NewField;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

@Inspect(originalName = "okhttp3.RealCall", type = MatchType.ExactClass)
public abstract class RealCall_Instrumentation {

	/**
	 * Runs for any exception thrown by the chain, not only an unknown host. Its own failures are
	 * only logged at debug level, so the caller's rethrow still happens.
	 */
	private void handleUnknownHost(Exception e) {
		try {
			URI uri = getOriginalRequest().url().uri();
			String path = ExternalMetrics.getPath(uri);
			Tingyun.getTracedMethod().reportAsExternal(
					HttpParameters.vendor("OkHttp").protocol(ExternalMetrics.getProtocol(uri))
							.instance(ExternalMetrics.getHost(uri), ExternalMetrics.getPort(uri)).uri(path)
							.noInboundHeaders().build());
		} catch (Throwable thr) {
			AgentProxy.getAgent().getLogger().debug(thr, "Okhttp4.0 handleUnknownHost failed");
		}
	}

	/**
	 * A null response is skipped entirely, and nothing is reported for it.
	 */
	private void processResponse(Response response) {
		try {
			if (response != null) {
				int code = response.code();
				// Any status from 400 up except 401 is noticed as an external error, e.g. 404 or
				// 500.
				if (code >= 400 && code != 401) {
					Map<String, Object> errorInfo = new HashMap<String, Object>();
					errorInfo.put("HttpErrorCode", code);
					Tingyun.noticeExternalError(null, errorInfo);
				}

				URI requestUri = getOriginalRequest().url().uri();
				String path = ExternalMetrics.getPath(requestUri);
				TracedMethod tm = AgentProxy.getAgent().getTracedMethod();
				tm.reportAsExternal(HttpParameters.vendor("OkHttp").protocol(ExternalMetrics.getProtocol(requestUri))
						.instance(ExternalMetrics.getHost(requestUri), ExternalMetrics.getPort(requestUri)).uri(path)
						.inboundHeaders(new InboundWrapper(response)).build());
			}
		} catch (Throwable thr) {
			AgentProxy.getAgent().getLogger().debug(thr, "Okhttp4.0 processResponse failed");
		}
	}

	/**
	 * Supplies the URI used by both reports.
	 */
	public Request getOriginalRequest() {
		return Inspecter.callOriginal();
	}

	@Trace(leaf = true)
	public Response execute() {
		return Inspecter.callOriginal();
	}

	@Trace
	public void enqueue(Callback responseCallback) {
		Inspecter.callOriginal();
	}

	public Response getResponseWithInterceptorChain() throws Exception {
		Response response = null;
		try {
			response = Inspecter.callOriginal();
		} catch (Exception e) {
			handleUnknownHost(e);
			throw e;
		}
		// processResponse catches every Throwable, so a reporting failure never stops the response
		// from being returned.
		processResponse(response);
		return response;
	}

	@Inspect(originalName = "okhttp3.RealCall$AsyncCall", type = MatchType.ExactClass)
	public static abstract class AsyncCall_Instrumentation {
		@NewField
		private Token token;

		public AsyncCall_Instrumentation(Callback responseCallback) {
			this.token = AgentProxy.getAgent().getAction().getToken();
		}

		@Trace(async = true, leaf = true)
		public void run() {
			// The token is set to null after linkAndExpire, so a second run does not link it
			// again.
			if (token != null) {
				token.linkAndExpire();
				token = null;
			}
			Inspecter.callOriginal();
		}
	}

}
