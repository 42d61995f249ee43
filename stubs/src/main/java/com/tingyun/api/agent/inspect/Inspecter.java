// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.api.agent.inspect;

public final class Inspecter {
    /** Runs the original method; the agent replaces each call when it merges a hook. */
    public static <T> T callOriginal() {
        throw new IllegalStateException("hook not merged by the agent");
    }
}
