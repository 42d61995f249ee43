// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy.datastore.paser;

/** What a JDBC URL names. */
public abstract class ConnectionInfo {
    private final String type;
    private final String name;
    private final String address;

    ConnectionInfo(String type, String name, String address) {
        this.type = type;
        this.name = name;
        this.address = address;
    }

    public String dbType() {
        return type;
    }

    public String databaseName() {
        return name;
    }

    public String databaseAddress() {
        return address;
    }

    /** A URL with several hosts. */
    static class MultipleHosts extends ConnectionInfo {
        MultipleHosts(String type, String name, String address) {
            super(type, name, address);
        }
    }
}
