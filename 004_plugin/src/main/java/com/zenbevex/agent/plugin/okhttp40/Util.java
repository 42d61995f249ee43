/*
 * Wraps an outgoing OkHttp request. It lets the current traced method add its outbound headers,
 * then returns the request that results.
 */
package com.zenbevex.agent.plugin.okhttp40;

import com.tingyun.api.agent.Tingyun;
import com.zenbevex.agent.plugin.okhttp30.OutboundWrapper;

import okhttp3.Request;

public class Util {

	public static Request doOutboundCAT(Request request) {
		OutboundWrapper out = new OutboundWrapper(request);
		Tingyun.getAgent().getTracedMethod().addOutboundRequestHeaders(out);
		return out.getRequestWithNRHeaders();
	}
}
