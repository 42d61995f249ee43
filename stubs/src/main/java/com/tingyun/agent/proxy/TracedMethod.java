// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy;

import com.tingyun.api.agent.OutHeaders;
import com.tingyun.api.agent.datastore.ExternalParameters;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A traced method as the recorder keeps it. */
public class TracedMethod implements com.tingyun.api.agent.TracedMethod {
    public volatile String metricName;
    public final boolean businessCode;
    public final Map<String, Object> parameters = new ConcurrentHashMap<String, Object>();
    public volatile boolean dataPool;
    public volatile ExternalParameters external;
    /** The agent's response header read from the external call's inbound headers. */
    public volatile String inboundData;
    public final List<Object> errors = new CopyOnWriteArrayList<Object>();
    volatile Action action;

    public TracedMethod(String metricName, boolean businessCode) {
        this.metricName = metricName;
        this.businessCode = businessCode;
    }

    public void setMetricName(String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            joined.append(joined.length() == 0 ? "" : "/").append(part);
        }
        metricName = joined.toString();
    }

    public void addParameters(String name, Object value) {
        parameters.put(name, value);
    }

    public void setParameters(String name, Object value) {
        parameters.put(name, value);
    }

    public void reportAsDataPoolTrace() {
        dataPool = true;
    }

    public void reportAsExternal(ExternalParameters parameters) {
        external = parameters;
        inboundData = parameters.inboundHeaders == null ? null : parameters.inboundHeaders.getHeader(Agent.RESPONSE_HEADER);
    }

    public void addOutboundRequestHeaders(OutHeaders headers) {
        if (action != null) {
            headers.setHeader(Agent.REQUEST_HEADER, action.id);
        }
    }

    @Override
    public String toString() {
        return metricName + " " + parameters + (businessCode ? " business" : "") + (dataPool ? " data-pool" : "")
                + (external == null ? "" : " external " + external + " inbound " + inboundData)
                + (errors.isEmpty() ? "" : " errors " + errors);
    }
}
