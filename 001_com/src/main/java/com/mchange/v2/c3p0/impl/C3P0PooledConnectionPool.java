/*
 * Instruments c3p0's pooled-connection pool so that each pool with a readable JDBC URL joins the
 * agent's pool registry and each checkout is reported as a traced datasource-pool call. The
 * constructor builds a C3P0ConnectionPool from the URL, the min and max sizes, and the resource
 * pool read reflectively from field "rp", then stores it in the added field.
 * checkoutPooledConnection later reads that shared field to attach pool id, active count and
 * waiter count to the current trace. If registration fails, the field stays null and checkouts are
 * still named but carry no pool parameters.
 */
package com.mchange.v2.c3p0.impl;

import com.mchange.v2.async.ThreadPoolAsynchronousRunner;
import com.mchange.v2.c3p0.ConnectionCustomizer;
import com.mchange.v2.c3p0.ConnectionTester;
import com.mchange.v2.resourcepool.ResourcePool;
import com.mchange.v2.resourcepool.ResourcePoolFactory;
import com.zenbevex.agent.plugin.datasource.c3p009.C3P0ConnectionPool;
import com.zenbevex.agent.plugin.datasource.c3p009.C3P0ConnectionPoolConfig;
import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.connectionpool.ConnectionPools;
import com.tingyun.agent.proxy.zormbie.ZombieAction;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.TracedMethod;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.NewField;

import java.lang.reflect.Field;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

@Inspect
public final class C3P0PooledConnectionPool {

     /**
      * Added to each pool instance by the agent; null until the constructor registers the pool, so
      * every checkout checks it before use.
      */
     @NewField
     private C3P0ConnectionPool c3p0ConnectionPool;


    C3P0PooledConnectionPool(ConnectionPoolDataSource cpds,
                             DbAuth auth,
                             int min,
                             int max,
                             int start,
                             int inc,
                             int acq_retry_attempts,
                             int acq_retry_delay,
                             boolean break_after_acq_failure,
                             int checkoutTimeout,
                             int idleConnectionTestPeriod,
                             int maxIdleTime,
                             int maxIdleTimeExcessConnections,
                             int maxConnectionAge,
                             int propertyCycle,
                             int unreturnedConnectionTimeout,
                             boolean debugUnreturnedConnectionStackTraces,
                             boolean forceSynchronousCheckins,
                             boolean testConnectionOnCheckout,
                             boolean testConnectionOnCheckin,
                             int maxStatements,
                             int maxStatementsPerConnection,
                             ConnectionTester connectionTester,
                             ConnectionCustomizer connectionCustomizer,
                             String testQuery,
                             ResourcePoolFactory fact,
                             ThreadPoolAsynchronousRunner taskRunner,
                             ThreadPoolAsynchronousRunner deferredStatementDestroyer,
                             String parentDataSourceIdentityToken
    )
            throws SQLException {

        // Declared outside the try so the finally block can close the probe connection even when
        // reading the URL or building the config throws.
        PooledConnection pcx = null;
        try {
            // Opens one pooled connection from the data source solely to read the JDBC URL from
            // its metadata.
            pcx = cpds.getPooledConnection();
            String url = pcx.getConnection().getMetaData().getURL();
            // A null or empty URL skips registration and leaves the added field null.
            if (url != null && url.length() > 0) {
                // the original pool's resource pool is private, read it reflectively
                Field rpField = C3P0PooledConnectionPool.class.getDeclaredField("rp");
                c3p0ConnectionPool = new C3P0ConnectionPool(new C3P0ConnectionPoolConfig(url, min, max), (ResourcePool) rpField.get(this));
                ConnectionPools.addPool(c3p0ConnectionPool);
            }
        } catch (Throwable t) {
            // Any failure here, such as a missing "rp" field or the config rejecting the URL, is
            // logged at debug level and does not abort pool construction.
            AgentProxy.getAgent().getLogger().debug(t, "Failed to get rp field from C3P0PooledConnectionPool");
        } finally {
            if (pcx != null) pcx.close();
        }

    }


    @Trace
    public PooledConnection checkoutPooledConnection() throws SQLException {
        // The checkout body runs first, so tracing failures below cannot affect the returned
        // connection.
        PooledConnection con = Inspecter.callOriginal();
        try {
            Action action = AgentProxy.getAgent().getAction();
            // With no current action the zombie action's traced method is used, so the calls below
            // need no null check.
            TracedMethod currentTracedMethod = (action == null ? ZombieAction.INSTANCE : action).getTracedMethod();
            currentTracedMethod.setMetricName("DatasourcePool", "C3P0", "getConnection");
            if (c3p0ConnectionPool != null) {
                currentTracedMethod.addParameters("instance", c3p0ConnectionPool.poolId());
                currentTracedMethod.addParameters("poolActiveCount", c3p0ConnectionPool.activeCount());
                currentTracedMethod.addParameters("poolWaiterNumber", c3p0ConnectionPool.waitThreadCount());
                currentTracedMethod.reportAsDataPoolTrace();
            }
        } catch (Exception e) {
            // Tracing errors are swallowed after logging; the connection obtained above is still
            // returned.
            AgentProxy.getAgent().getLogger().debug(e, "Failed to instrument HikariPool.reserve.");
        }
        return con;
    }


}
