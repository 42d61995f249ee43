/*
 * Wraps the serial server dispatcher's dispatch as a traced web dispatcher entry point. It tags
 * the current action as the server side, runs the original dispatch, then converts the action to a
 * web action and asks the transaction state for response metadata labelled finagle.
 */
package com.twitter.finagle.dispatch;

import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;
import com.twitter.util.Future;
import com.twitter.util.Promise;

import java.util.Map;

import scala.runtime.BoxedUnit;

@Inspect(originalName ="com.twitter.finagle.dispatch.SerialServerDispatcher", type = MatchType.ExactClass)
public class SerialServerDispatcher_Inspect<Req, Rep> {

    @Trace(actionType = "web", dispatcher = true)
    public Future<Rep> dispatch(Req req, Promise<BoxedUnit> eos) {
        Map<String, Object> attribute = AgentProxy.getAgent().getAction().getAgentAttributes();
        attribute.put("ThriftSide", "server");
        Future<Rep> result = Inspecter.callOriginal();
        AgentProxy.getAgent().getAction().convertToWebAction();
        AgentProxy.getAgent().getAction().getTransactionState().getResponseMetadata("finagle");
        return result;
    }
}
