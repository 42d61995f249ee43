/*
 * Stands in for HikariCP's HikariPool. The constructor builds a HikariDataConnectionPool from the
 * config, registers it with ConnectionPools and keeps it in a new field. getConnection later reads
 * that field to tag the traced call with the pool id, active count and waiter count. The two count
 * getters return Inspecter.callOriginal() and are what the registered wrapper calls. Setup and
 * tracing failures are only logged at debug.
 */
package com.zaxxer.hikari.pool;

import com.zenbevex.agent.plugin.datasource.hikaricp30.ConnectionPoolConfigure;
import com.zenbevex.agent.plugin.datasource.hikaricp30.HikariDataConnectionPool;
import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.connectionpool.ConnectionPools;
import com.tingyun.agent.proxy.connectionpool.UnSupportMultipleHostException;
import com.tingyun.agent.proxy.zormbie.ZombieAction;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.TracedMethod;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.NewField;
import com.zaxxer.hikari.HikariConfig;

import java.sql.Connection;
import java.sql.SQLException;

@Inspect(originalName = "com.zaxxer.hikari.pool.HikariPool")
public final class HikariPool {
    /**
     * Stays null when setup in the constructor fails; getConnection checks it before adding pool
     * parameters.
     */
    @NewField
    HikariDataConnectionPool dataConnectionPool;

    public HikariPool(final HikariConfig config) {
        try {
            ConnectionPoolConfigure configure = new ConnectionPoolConfigure(config);
            HikariDataConnectionPool connectionPool = new HikariDataConnectionPool(configure, this);
            // Registration comes before the field is set, so if addPool throws, the field is left
            // null.
            ConnectionPools.addPool(connectionPool);
            dataConnectionPool = connectionPool;
        } catch (UnSupportMultipleHostException e) {
            AgentProxy.getAgent().getLogger().debug("Unsupport mutilple database host: {}", config.getJdbcUrl());
        } catch (Exception e) {
            AgentProxy.getAgent().getLogger().debug(e,"Failed to add hikari database pool.");
        }
    }

    public int getActiveConnections(){
        return Inspecter.callOriginal();
    }
    public int getThreadsAwaitingConnection(){
        return Inspecter.callOriginal();
    }



    @Trace
    public Connection getConnection(final long hardTimeout) throws SQLException {
        // Fetched before any tracing, so an SQLException from it propagates untouched and tracing
        // errors below cannot lose the connection.
        Connection connection = Inspecter.callOriginal();
        try {
            Action action = AgentProxy.getAgent().getAction();
            // With no current action the shared ZombieAction is used, so the calls below need no
            // null checks.
            action = action == null? ZombieAction.INSTANCE : action;
            TracedMethod traceMethod = action.getTracedMethod();
            traceMethod.setMetricName("DatasourcePool", "HikariCP", "getConnection");
            if (dataConnectionPool != null){
                traceMethod.addParameters("instance", dataConnectionPool.poolId());
                traceMethod.addParameters("poolActiveCount", dataConnectionPool.activeCount());
                traceMethod.addParameters("poolWaiterNumber", dataConnectionPool.waitThreadCount());
                traceMethod.reportAsDataPoolTrace();
            }
        } catch (Exception e){
            AgentProxy.getAgent().getLogger().debug(e,"Failed to instrument HikariPool.reserve.");
        }
        return connection;
    }
}
