// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.api.agent.datastore;

import com.tingyun.api.agent.InHeaders;

/** An external call as reported to the agent, built fluently. */
public class ExternalParameters {
    public String vendor;
    public String protocol;
    public String host;
    public int port;
    public String uri;
    public InHeaders inboundHeaders;

    public ExternalParameters protocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public ExternalParameters instance(String host, int port) {
        this.host = host;
        this.port = port;
        return this;
    }

    public ExternalParameters uri(String uri) {
        this.uri = uri;
        return this;
    }

    public ExternalParameters inboundHeaders(InHeaders headers) {
        this.inboundHeaders = headers;
        return this;
    }

    public ExternalParameters noInboundHeaders() {
        return inboundHeaders(null);
    }

    public ExternalParameters build() {
        return this;
    }

    @Override
    public String toString() {
        return vendor + " " + protocol + "://" + host + ":" + port + (uri == null ? "" : uri);
    }
}
