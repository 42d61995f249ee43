/*
 * Checks the HikariCP 3.0 plug-in. ConnectionPoolConfigure is expected to turn a HikariConfig with
 * a single-host URL into a summary string plus a map of other options, and to refuse several
 * hosts. A real HikariDataSource over a local H2 TCP server is expected to register one pool and
 * trace each checkout with pool counts. A pool built with nothing to ask is expected to report -1
 * counts.
 */
package com.zenbevex.agent.plugin.datasource.hikaricp30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.TracedMethod;
import com.tingyun.agent.proxy.connectionpool.ConnectionPools;
import com.tingyun.agent.proxy.connectionpool.JdbcConnectionPool;
import com.tingyun.agent.proxy.connectionpool.UnSupportMultipleHostException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.net.ServerSocket;
import java.sql.Connection;

import org.h2.tools.Server;
import org.junit.Test;

/** Runs under the stand-in agent with this part as its plug-in. */
public class HikariPoolTest {

    @Test
    public void configReadsASingleHostUrlAndRejectsSeveralHosts() {
        HikariConfig hikari = new HikariConfig();
        hikari.setJdbcUrl("jdbc:mysql://db1:3306/shop");
        // Minimum idle 2 and maximum size 5 are expected to map to init 2, maxActive 5, maxIdle 5
        // and minIdle 2.
        hikari.setMinimumIdle(2);
        hikari.setMaximumPoolSize(5);
        hikari.setConnectionTestQuery("select 1");
        ConnectionPoolConfigure config = new ConnectionPoolConfigure(hikari);
        // Only the part before the options map is compared: the string is cut at the first space
        // followed by a brace, since the map also holds values not set here.
        assertEquals("HikariCP mysql db1:3306 shop init 2 maxActive 5 maxIdle 5 minIdle 2", config.toString().replaceAll(" \\{.*", ""));
        assertEquals("select 1", config.otherOptions().get("connection.testQuery"));

        // The same HikariConfig with a two-host URL is refused at construction.
        hikari.setJdbcUrl("jdbc:mysql://db1:3306,db2:3306/shop");
        assertThrows(UnSupportMultipleHostException.class, () -> new ConnectionPoolConfigure(hikari));
    }

    @Test
    public void poolIsRegisteredAndCheckoutsAreTraced() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Binds H2 to loopback to match the URL, and -ifNotExists lets the client create
        // mem:hikari over TCP.
        System.setProperty("h2.bindAddress", "127.0.0.1");
        Server h2 = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
        String url = "jdbc:h2:tcp://127.0.0.1:" + port + "/mem:hikari";
        HikariConfig hikari = new HikariConfig();
        hikari.setJdbcUrl(url);
        // Minimum idle 1 is expected to appear as both init and minIdle, and maximum size 4 as
        // both maxActive and maxIdle.
        hikari.setMinimumIdle(1);
        hikari.setMaximumPoolSize(4);
        // Resources close in reverse order: both connections go back, then the data source shuts
        // down, before finally stops H2.
        try (HikariDataSource dataSource = new HikariDataSource(hikari);
             Connection first = dataSource.getConnection();
             Connection second = dataSource.getConnection()) {
            JdbcConnectionPool<?> pool = ConnectionPools.POOLS.get(0);
            assertEquals(1, ConnectionPools.POOLS.size());
            assertEquals("HikariCP h2 127.0.0.1:" + port + " mem:hikari init 1 maxActive 4 maxIdle 4 minIdle 1", pool.config.toString().replaceAll(" \\{.*", ""));
            // The other options show HikariCP's defaults: a max lifetime of 1800000 ms (30
            // minutes) and an idle timeout of 600000 ms (10 minutes). Settings left unset appear
            // as null.
            assertEquals("{rawURL=" + url + ", datasource.jndi=null, connection.lifetime.max=1800000, driverName=null, "
                    + "connection.initSQL=null, connection.idle.timeout=600000, connection.testQuery=null}",
                    pool.config.otherOptions().toString());

            // The last ended action's first traced method is expected to be the second checkout,
            // with both connections out and no waiter.
            TracedMethod checkout = Agent.ENDED.get(Agent.ENDED.size() - 1).tracedMethods.get(0);
            assertEquals("DatasourcePool/HikariCP/getConnection", checkout.metricName);
            assertEquals(pool.poolId(), checkout.parameters.get("instance"));
            assertEquals(2, checkout.parameters.get("poolActiveCount"));
            assertEquals(0, checkout.parameters.get("poolWaiterNumber"));
            assertTrue(checkout.dataPool);
        } finally {
            h2.stop();
        }
    }

    @Test
    public void countsReadMinusOneWhenThePoolCannotAnswer() {
        HikariConfig hikari = new HikariConfig();
        hikari.setJdbcUrl("jdbc:h2:mem:x");
        // The null pool argument leaves nothing to ask, so both counts are expected to fall back
        // to -1.
        HikariDataConnectionPool pool = new HikariDataConnectionPool(new ConnectionPoolConfigure(hikari), null);
        assertEquals(-1, pool.activeCount());
        assertEquals(-1, pool.waitThreadCount());
    }
}
