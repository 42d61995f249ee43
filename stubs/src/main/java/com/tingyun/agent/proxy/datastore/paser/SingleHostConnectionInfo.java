// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy.datastore.paser;

public class SingleHostConnectionInfo extends ConnectionInfo {
    SingleHostConnectionInfo(String type, String name, String address) {
        super(type, name, address);
    }
}
