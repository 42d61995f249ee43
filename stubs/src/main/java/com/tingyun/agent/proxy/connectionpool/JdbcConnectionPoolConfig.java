// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy.connectionpool;

import java.util.Map;

public abstract class JdbcConnectionPoolConfig {
    public abstract String databaseType();

    public abstract String databaseName();

    public abstract String databaseAddress();

    public abstract int initActive();

    public abstract int maxActive();

    public abstract int maxIdle();

    public abstract int minIdle();

    public abstract Map<String, String> otherOptions();

    public abstract String frameworkName();

    @Override
    public String toString() {
        return frameworkName() + " " + databaseType() + " " + databaseAddress() + " " + databaseName() + " init "
                + initActive() + " maxActive " + maxActive() + " maxIdle " + maxIdle() + " minIdle " + minIdle()
                + " " + otherOptions();
    }
}
