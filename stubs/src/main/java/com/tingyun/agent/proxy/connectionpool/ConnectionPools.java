// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy.connectionpool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConnectionPools {
    public static final List<JdbcConnectionPool<?>> POOLS = new CopyOnWriteArrayList<JdbcConnectionPool<?>>();

    /** Registers the pool, gives it its id and prints it. */
    public static synchronized void addPool(JdbcConnectionPool<?> pool) {
        POOLS.add(pool);
        pool.id = POOLS.size();
        System.out.println("[agent] pool #" + pool.id + " " + pool.config);
    }
}
