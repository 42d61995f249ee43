/*
 * Turns a HikariConfig into the agent's JdbcConnectionPoolConfig: the JDBC URL is parsed for
 * address, name and type, pool sizes are copied, and a few other settings are stored as strings in
 * a map. All values are fixed in the constructor, and the getters only return them.
 */
package com.zenbevex.agent.plugin.datasource.hikaricp30;

import com.tingyun.agent.proxy.connectionpool.JdbcConnectionPoolConfig;
import com.tingyun.agent.proxy.connectionpool.UnSupportMultipleHostException;
import com.tingyun.agent.proxy.datastore.paser.ConnectionInfo;
import com.tingyun.agent.proxy.datastore.paser.SingleHostConnectionInfo;
import com.tingyun.agent.proxy.datastore.paser.URLParser;
import com.zaxxer.hikari.HikariConfig;

import java.util.HashMap;
import java.util.Map;

public class ConnectionPoolConfigure extends JdbcConnectionPoolConfig {


    private final String databaseAddress;

    private final String databaseName;

    private final String rawConnectionURL;

    private final String databaseType;

    private final int maxActive;
    private final int initActive;
    private final int minIdle;

    private final Map<String,String> otherOptions;


    public ConnectionPoolConfigure(HikariConfig hikariConfig) {
        ConnectionInfo connectionInfo = URLParser.parser(hikariConfig.getJdbcUrl());
        // The shared exception is thrown unless SingleHostConnectionInfo can be assigned to the
        // parsed result's runtime class; the HikariPool constructor catches it and skips
        // registration.
        if(!connectionInfo.getClass().isAssignableFrom(SingleHostConnectionInfo.class))
            throw UnSupportMultipleHostException.INSTANCE;

        this.databaseAddress = connectionInfo.databaseAddress();
        this.databaseName = connectionInfo.databaseName();
        this.rawConnectionURL = hikariConfig.getJdbcUrl();
        this.databaseType = connectionInfo.dbType();

        this.maxActive = hikariConfig.getMaximumPoolSize();
        // initActive and minIdle both come from minimumIdle; with maximumPoolSize 10 and
        // minimumIdle 2, maxActive and maxIdle report 10 while initActive and minIdle report 2.
        this.initActive = hikariConfig.getMinimumIdle();
        this.minIdle = hikariConfig.getMinimumIdle();

        this.otherOptions = new HashMap<String,String>();
        this.otherOptions.put("driverName",hikariConfig.getDriverClassName());
        // String.valueOf turns an unset setting into the text "null" rather than a null value,
        // unlike driverName above, which is stored as returned.
        this.otherOptions.put("datasource.jndi", String.valueOf(hikariConfig.getDataSourceJNDI()));
        this.otherOptions.put("connection.initSQL", String.valueOf(hikariConfig.getConnectionInitSql()));
        this.otherOptions.put("connection.testQuery", String.valueOf(hikariConfig.getConnectionTestQuery()));
        this.otherOptions.put("connection.idle.timeout", String.valueOf(hikariConfig.getIdleTimeout()));
        this.otherOptions.put("connection.lifetime.max", String.valueOf(hikariConfig.getMaxLifetime()));
        this.otherOptions.put("rawURL",rawConnectionURL);
    }


    @Override
    public String databaseAddress() {
        return this.databaseAddress;
    }

    @Override
    public String databaseName() {
        return this.databaseName;
    }

    @Override
    public String databaseType() {
        return this.databaseType;
    }

    /**
     * No separate idle limit is read, so the maximum pool size is reported here as well.
     */
    @Override
    public int maxIdle() {
        return maxActive;
    }

    @Override
    public int maxActive() {
        return maxActive;
    }

    @Override
    public int initActive() {
        return initActive;
    }

    @Override
    public int minIdle() {
        return minIdle;
    }

    @Override
    public Map<String, String> otherOptions() {
        return this.otherOptions;
    }

    @Override
    public String frameworkName() {
        return "HikariCP";
    }


}
