// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy.connectionpool;

/** A pool registered with the agent: its config and the library's own pool object. */
public abstract class JdbcConnectionPool<T> {
    public final JdbcConnectionPoolConfig config;
    private final T object;
    volatile int id;

    protected JdbcConnectionPool(JdbcConnectionPoolConfig config, T object) {
        this.config = config;
        this.object = object;
    }

    public T get() {
        return object;
    }

    public int poolId() {
        return id;
    }

    public abstract int activeCount();

    public abstract int waitThreadCount();
}
