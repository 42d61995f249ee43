/*
 * Checks the C3P0 plug-in from three sides. The pool config is expected to turn a single-host JDBC
 * URL into a fixed summary string and refuse a URL with several hosts. A real
 * ComboPooledDataSource over a local H2 TCP server is expected to register exactly one pool and
 * trace each checkout as a data-pool method. A pool with nothing to ask is expected to report -1
 * counts. The second test reads the shared lists ConnectionPools.POOLS and Agent.ENDED, so it
 * requires that no other pool was registered earlier in the same run.
 */
package com.zenbevex.agent.plugin.datasource.c3p009;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.TracedMethod;
import com.tingyun.agent.proxy.connectionpool.ConnectionPools;
import com.tingyun.agent.proxy.connectionpool.JdbcConnectionPool;
import com.tingyun.agent.proxy.connectionpool.JdbcConnectionPoolConfig;
import com.tingyun.agent.proxy.connectionpool.UnSupportMultipleHostException;

import java.net.ServerSocket;
import java.sql.Connection;
import java.util.Collections;

import org.h2.tools.Server;
import org.junit.Test;

/** Runs under the stand-in agent with this part as its plug-in. */
public class C3P0PoolTest {

    @Test
    public void configReadsASingleHostUrlAndRejectsSeveralHosts() {
        // Init 2 and max 5; the expected string shows maxIdle taking the max and minIdle the init
        // value, with the raw URL kept in the trailing options map.
        JdbcConnectionPoolConfig config = new C3P0ConnectionPoolConfig("jdbc:mysql://db1:3306/shop", 2, 5);
        assertEquals("C3P0 mysql db1:3306 shop init 2 maxActive 5 maxIdle 5 minIdle 2 {rawURL=jdbc:mysql://db1:3306/shop}",
                config.toString());
        // Two host:port pairs separated by a comma are refused when the config is constructed, not
        // later.
        assertThrows(UnSupportMultipleHostException.class,
                () -> new C3P0ConnectionPoolConfig("jdbc:mysql://db1:3306,db2:3306/shop", 2, 5));
    }

    @Test
    public void poolIsRegisteredAndCheckoutsAreTraced() throws Exception {
        int port;
        // Port 0 asks the operating system for a free port, which is released again so the H2
        // server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("h2.bindAddress", "127.0.0.1");
        // -ifNotExists lets a remote client create the in-memory database mem:c3p0 on first
        // connect; H2 otherwise refuses to create databases over TCP.
        Server h2 = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
        String url = "jdbc:h2:tcp://127.0.0.1:" + port + "/mem:c3p0";
        ComboPooledDataSource dataSource = new ComboPooledDataSource();
        dataSource.setJdbcUrl(url);
        dataSource.setUser("sa");
        dataSource.setMinPoolSize(2);
        dataSource.setInitialPoolSize(2);
        dataSource.setMaxPoolSize(5);
        // Both checkouts stay open together, so the last ended action is expected to be the second
        // checkout, with 2 connections out and no thread waiting.
        try (Connection first = dataSource.getConnection(); Connection second = dataSource.getConnection()) {
            JdbcConnectionPool<?> pool = ConnectionPools.POOLS.get(0);
            assertEquals(1, ConnectionPools.POOLS.size());
            assertEquals("C3P0 h2 127.0.0.1:" + port + " mem:c3p0 init 2 maxActive 5 maxIdle 5 minIdle 2 "
                    + Collections.singletonMap("rawURL", url), pool.config.toString());

            TracedMethod checkout = Agent.ENDED.get(Agent.ENDED.size() - 1).tracedMethods.get(0);
            assertEquals("DatasourcePool/C3P0/getConnection", checkout.metricName);
            assertEquals(pool.poolId(), checkout.parameters.get("instance"));
            assertEquals(2, checkout.parameters.get("poolActiveCount"));
            assertEquals(0, checkout.parameters.get("poolWaiterNumber"));
            assertTrue(checkout.dataPool);

        } finally {
            // The data source closes first, so the pool gives back its connections while the
            // server still answers.
            dataSource.close();
            h2.stop();
        }
    }

    @Test
    public void countsReadMinusOneWhenThePoolCannotAnswer() {
        // c3p0 0.9.5.5's counts keep answering after close (0), so a pool without a resource pool stands in.
        C3P0ConnectionPool pool = new C3P0ConnectionPool(new C3P0ConnectionPoolConfig("jdbc:h2:mem:x", 1, 1), null);
        // The null second constructor argument leaves the pool nothing to query, and both counts
        // are expected to read -1 rather than throw.
        assertEquals(-1, pool.activeCount());
        assertEquals(-1, pool.waitThreadCount());
    }
}
