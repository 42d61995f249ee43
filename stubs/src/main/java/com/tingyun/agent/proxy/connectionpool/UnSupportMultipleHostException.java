// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy.connectionpool;

/** Thrown for a JDBC URL that names several hosts. */
public class UnSupportMultipleHostException extends RuntimeException {
    public static final UnSupportMultipleHostException INSTANCE = new UnSupportMultipleHostException();

    private UnSupportMultipleHostException() {
        super("several database hosts", null, false, false);
    }
}
