// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.api.agent;

public interface Token {
    /** Binds the current thread to the token's action and lets the token go. */
    void linkAndExpire();
}
