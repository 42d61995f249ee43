// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy;

/** Binds other threads to an action; the action stays open until its tokens expire. */
public class Token implements com.tingyun.api.agent.Token {
    private final Action action;
    private boolean expired;

    Token(Action action) {
        this.action = action;
    }

    /** Binds the current thread to the action; traced methods open here without one join it. */
    public void link() {
        Agent.CURRENT.set(action);
        for (TracedMethod method : Agent.OPEN.get()) {
            if (method.action == null) {
                action.attach(method);
            }
        }
    }

    /** Lets the action go; the thread stays bound only while a traced method is open on it. */
    public void expire() {
        synchronized (this) {
            if (expired) {
                return;
            }
            expired = true;
        }
        if (Agent.OPEN.get().isEmpty() && Agent.CURRENT.get() == action) {
            Agent.CURRENT.remove();
        }
        action.release();
    }

    public void linkAndExpire() {
        link();
        expire();
    }
}
