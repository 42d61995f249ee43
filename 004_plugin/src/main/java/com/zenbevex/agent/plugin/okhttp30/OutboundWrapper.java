package com.zenbevex.agent.plugin.okhttp30;

import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.OutHeaders;

import okhttp3.Request;

/**
 * Takes the agent's outbound headers for an OkHttp request. Requests are immutable, so the headers
 * go into a builder and the caller sends the request it hands back.
 */
public class OutboundWrapper implements OutHeaders {
  private final Request.Builder builder;

  public OutboundWrapper(Request request) {
    this.builder = request.newBuilder();
  }

  public HeaderType getHeaderType() {
    return HeaderType.HTTP;
  }

  public void setHeader(String name, String value) {
    builder.header(name, value);
  }

  public Request getRequestWithNRHeaders() {
    return builder.build();
  }

}
