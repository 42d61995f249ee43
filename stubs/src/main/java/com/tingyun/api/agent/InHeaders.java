// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.api.agent;

/** Headers of a response, read by the agent. */
public interface InHeaders {
    HeaderType getHeaderType();

    String getHeader(String name);
}
