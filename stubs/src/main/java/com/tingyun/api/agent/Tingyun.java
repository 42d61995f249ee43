// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.api.agent;

import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.AgentProxy;

import java.util.Map;

public final class Tingyun {
    public static Agent getAgent() {
        return AgentProxy.getAgent();
    }

    public static com.tingyun.agent.proxy.TracedMethod getTracedMethod() {
        return getAgent().getTracedMethod();
    }

    /** Records an external error on the current traced method. */
    public static void noticeExternalError(Throwable error, Map<String, Object> info) {
        getTracedMethod().errors.add(error == null ? info : error + " " + info);
    }
}
