/*
 * Derives a pool description from a JDBC URL and c3p0's minimum and maximum sizes. The constructor
 * parses the database type, name and address once and keeps them in final fields. The idle limits
 * mirror the size limits: for min 3 and max 15, initActive and minIdle return 3, while maxActive
 * and maxIdle return 15.
 */
package com.zenbevex.agent.plugin.datasource.c3p009;

import com.tingyun.agent.proxy.connectionpool.JdbcConnectionPoolConfig;
import com.tingyun.agent.proxy.connectionpool.UnSupportMultipleHostException;
import com.tingyun.agent.proxy.datastore.paser.ConnectionInfo;
import com.tingyun.agent.proxy.datastore.paser.SingleHostConnectionInfo;
import com.tingyun.agent.proxy.datastore.paser.URLParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class C3P0ConnectionPoolConfig extends JdbcConnectionPoolConfig {

    private final String rawUrl;

    private final int initActiveCount;
    private final int maxActiveCount;
    private final String dbName;
    private final String dbType;
    private final String dbAddress;

    public C3P0ConnectionPoolConfig(String rawUrl, int initActiveCount, int maxActiveCount) {
        // Parsing happens before any field is set. The check throws the shared
        // UnSupportMultipleHostException instance unless SingleHostConnectionInfo is assignable to
        // the parsed result's class, so no config is built and the pool constructor skips
        // registration.
        ConnectionInfo connectionInfo = URLParser.parser(rawUrl);
        if (!connectionInfo.getClass().isAssignableFrom(SingleHostConnectionInfo.class)) {
            throw UnSupportMultipleHostException.INSTANCE;
        }

        this.rawUrl = rawUrl;
        this.initActiveCount = initActiveCount;
        this.maxActiveCount = maxActiveCount;
        this.dbType = connectionInfo.dbType();
        this.dbName = connectionInfo.databaseName();
        this.dbAddress = connectionInfo.databaseAddress();
    }

    @Override
    public String databaseType() {
        return dbType;
    }

    @Override
    public int initActive() {
        return initActiveCount;
    }

    @Override
    public String databaseName() {
        return dbName;
    }

    @Override
    public String databaseAddress() {
        return dbAddress;
    }

    @Override
    public int maxIdle() {
        return maxActiveCount;
    }

    @Override
    public int maxActive() {
        return maxActiveCount;
    }

    @Override
    public int minIdle() {
        return initActiveCount;
    }

    @Override
    public Map<String, String> otherOptions() {
        // Returns a fresh mutable map on each call, holding only the raw URL under "rawURL".
        return new HashMap<String, String>(Collections.singletonMap("rawURL",rawUrl));
    }

    @Override
    public String frameworkName() {
        return "C3P0";
    }
}
