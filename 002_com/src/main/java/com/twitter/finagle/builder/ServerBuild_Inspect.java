/*
 * Hooks ServerBuilder and its subclasses so that each server-building entry point first hands the
 * service to FinagleAgent.instrumentService and then lets the original build go ahead unchanged.
 * Instrumentation therefore happens at build time, before any request is served.
 */
package com.twitter.finagle.builder;

import com.zenbevex.agent.plugin.finagle6220.FinagleAgent;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;
import com.twitter.finagle.Service;
import com.twitter.finagle.ServiceFactory;

@Inspect(originalName = "com.twitter.finagle.builder.ServerBuilder", type = MatchType.BaseClass)
public class ServerBuild_Inspect<Req, Rep, HasCodec, HasBindTo, HasName> {

    public Server unsafeBuild(Service<Req, Rep> service) {
        FinagleAgent.instrumentService(service);
        return Inspecter.callOriginal();
    }

    public static <Req, Rep> Server  safeBuild(ServiceFactory<Req, Rep> serviceFactory, ServerBuilder<Req, Rep, ServerConfig.Yes, ServerConfig.Yes, ServerConfig.Yes> server) {
        // The factory is first turned into a service because instrumentService inspects a
        // Service's concrete class and fields.
        FinagleAgent.instrumentService(serviceFactory.toService());
        return Inspecter.callOriginal();
    }

    public static <Req, Rep> Server safeBuild(Service<Req, Rep> service, ServerBuilder<Req, Rep, ServerConfig.Yes, ServerConfig.Yes, ServerConfig.Yes> server) {
        FinagleAgent.instrumentService(service);
        return Inspecter.callOriginal();
    }
}
