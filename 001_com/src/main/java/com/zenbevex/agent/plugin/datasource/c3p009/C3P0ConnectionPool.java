/*
 * Adapts a c3p0 ResourcePool to the agent's JDBC pool view, reading live counts from that pool on
 * each call.
 */
package com.zenbevex.agent.plugin.datasource.c3p009;

import com.mchange.v2.resourcepool.ResourcePool;
import com.tingyun.agent.proxy.connectionpool.JdbcConnectionPool;
import com.tingyun.agent.proxy.connectionpool.JdbcConnectionPoolConfig;

public class C3P0ConnectionPool extends JdbcConnectionPool<ResourcePool> {

    public C3P0ConnectionPool(JdbcConnectionPoolConfig config, ResourcePool resourcePool) {
        super(config, resourcePool);
    }

    @Override
    public int activeCount() {
        try {
            // Any Throwable yields -1 instead of propagating into the traced checkout.
            return get().getAwaitingCheckinNotExcludedCount();
        } catch (Throwable t) {
            return -1;
        }

    }

    @Override
    public int waitThreadCount() {
        try {
            // Number of threads waiting to check out, or -1 if the pool cannot be read.
            return get().getNumCheckoutWaiters();
        } catch (Throwable t) {
            return -1;
        }
    }
}
