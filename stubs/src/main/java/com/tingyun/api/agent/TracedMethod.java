// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.api.agent;

import com.tingyun.api.agent.datastore.ExternalParameters;

public interface TracedMethod {
    void setMetricName(String... parts);

    void addParameters(String name, Object value);

    void reportAsDataPoolTrace();

    void reportAsExternal(ExternalParameters parameters);

    void addOutboundRequestHeaders(OutHeaders headers);
}
