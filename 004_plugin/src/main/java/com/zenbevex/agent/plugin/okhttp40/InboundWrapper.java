/*
 * Adapts an OkHttp Response to the agent's InHeaders interface, so the headers of an HTTP response
 * can be read when an external call is reported.
 */
package com.zenbevex.agent.plugin.okhttp40;

import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.InHeaders;

import okhttp3.Response;

public class InboundWrapper implements InHeaders {

	private final Response response;

	public InboundWrapper(Response response) {
		super();
		this.response = response;
	}

	public HeaderType getHeaderType() {
		return HeaderType.HTTP;
	}


	public String getHeader(String name) {
		return response.header(name);
	}


	public boolean canBack() {
		return true;
	}


}
