/*
 * Wraps a HikariPool so the agent can read its live active and waiting-thread counts.
 */
package com.zenbevex.agent.plugin.datasource.hikaricp30;

import com.tingyun.agent.proxy.connectionpool.JdbcConnectionPool;
import com.zaxxer.hikari.pool.HikariPool;

public class HikariDataConnectionPool extends JdbcConnectionPool<HikariPool> {

    public HikariDataConnectionPool(ConnectionPoolConfigure config, HikariPool pool) {
        super(config, pool);
    }

    @Override
    public int activeCount() {
        // Any Throwable while reading the count, including one from get(), is reported as -1
        // instead of propagating.
        try {
            return get().getActiveConnections();
        } catch (Throwable t) {
            return -1;
        }
    }


    @Override
    public int waitThreadCount() {
        try {
            return get().getThreadsAwaitingConnection();
        } catch (Throwable t) {
            return -1;
        }
    }


}
