/*
 * Intercepts the proxy's apply so that, before the original call runs, the agent's cross-process
 * ID is read from the raw request of the proxied service that self() returns.
 */
package com.twitter.finagle;

import com.zenbevex.agent.plugin.finagle6220.FinagleAgent;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;
import com.twitter.util.Future;

@Inspect(originalName ="com.twitter.finagle.ServiceProxy",type = MatchType.ExactClass)
public abstract class ServiceProxy_Inspect<Req, Rep> {
    @Trace
    public Future<Rep> apply(Req request) {
        FinagleAgent.readTingyunId(self(), request);
        return Inspecter.callOriginal();
    }

    public abstract Service<Req, Rep> self();

}
