/*
 * Passes server details to the agent: the listening port when the address is an InetSocketAddress,
 * with a debug log otherwise, and a free-form server info string recorded under the name Finagle.
 */
package com.zenbevex.agent.plugin.finagle6220;

import com.tingyun.agent.proxy.AgentProxy;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class FinagleServerInfo {
  public static void recordServerPort(SocketAddress socketAddress) {
    if (socketAddress instanceof InetSocketAddress) {
      InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
      AgentProxy.privateApi.setAppServerPort(inetSocketAddress.getPort());
    } else {
      AgentProxy.getAgent().getLogger().debug("Unable to get Netty port number");
    }
  }

  public static void recordServerInfo(String serverInfo) {
    AgentProxy.privateApi.setServerInfo("Finagle",serverInfo);
  }
}
