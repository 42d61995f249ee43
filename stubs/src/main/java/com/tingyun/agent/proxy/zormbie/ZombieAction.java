// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy.zormbie;

import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.TracedMethod;

/** Stands where there is no action: what is reported to it is kept nowhere. */
public class ZombieAction extends Action {
    public static final ZombieAction INSTANCE = new ZombieAction();

    private ZombieAction() {
        super("zombie");
    }

    @Override
    public TracedMethod getTracedMethod() {
        return new TracedMethod("zombie", false);
    }
}
