// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AgentProxy {
    private static final Agent AGENT = new Agent();

    public static final Instrumentation instrumentation = new Instrumentation();

    public static final PrivateApi privateApi = new PrivateApi();

    public static Agent getAgent() {
        return AGENT;
    }

    /** Records what the plug-ins ask the agent to instrument. */
    public static class Instrumentation {
        public final List<String> asked = new CopyOnWriteArrayList<String>();

        public void instrument(Method method, String by) {
            Agent.print("instrument " + method + " for " + by);
            asked.add(method.toString());
        }

        public void instrumentInterface(String name, String by) {
            Agent.print("instrument interface " + name + " for " + by);
            asked.add(name);
        }
    }

    /** Records what the plug-ins tell the agent of the server. */
    public static class PrivateApi {
        public volatile int appServerPort = -1;
        public volatile String serverInfo;

        public void setAppServerPort(int port) {
            Agent.print("server port " + port);
            appServerPort = port;
        }

        public void setServerInfo(String framework, String info) {
            Agent.print("server info " + framework + " " + info);
            serverInfo = framework + " " + info;
        }
    }
}
