// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.api.agent;

/** Headers of an outgoing request, written by the agent. */
public interface OutHeaders {
    HeaderType getHeaderType();

    void setHeader(String name, String value);
}
