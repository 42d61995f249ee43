// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy;

import com.tingyun.agent.proxy.zormbie.ZombieAction;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The recorder: one current action a thread, the traced methods open on each thread, and the
 * actions that ended, printed and kept for tests.
 */
public class Agent {
    /** The request header the agent adds to outgoing calls: the action's id. */
    public static final String REQUEST_HEADER = "X-Agent-Id";
    /** The response header whose value the agent reads from an external call. */
    public static final String RESPONSE_HEADER = "X-Agent-Data";

    public static final List<Action> ENDED = new CopyOnWriteArrayList<Action>();

    /** Configured external URL parameters: uri, then 0 query names, 1 unused, 2 header names. */
    public static volatile Map<String, List<List<String>>> externalUrlParams;

    static final ThreadLocal<Action> CURRENT = new ThreadLocal<Action>();
    static final ThreadLocal<Deque<TracedMethod>> OPEN = new ThreadLocal<Deque<TracedMethod>>() {
        @Override
        protected Deque<TracedMethod> initialValue() {
            return new ArrayDeque<TracedMethod>();
        }
    };

    private final Logger logger = new Logger();

    public Action getAction() {
        return CURRENT.get();
    }

    public Action getAction(boolean create) {
        return CURRENT.get();
    }

    public TracedMethod getTracedMethod() {
        TracedMethod method = OPEN.get().peek();
        return method != null ? method : ZombieAction.INSTANCE.getTracedMethod();
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Called by merged code as a traced method starts; returns the handle for exit. With no current
     * action, a dispatcher or any other traced method starts one, except an async one.
     */
    public static Object enter(String metricName, String actionType, boolean async, boolean businessCode) {
        Action action = CURRENT.get();
        if (action == null && !async) {
            action = new Action(actionType.isEmpty() ? "background" : actionType);
            CURRENT.set(action);
        }
        TracedMethod method = new TracedMethod(metricName, businessCode);
        OPEN.get().push(method);
        if (action != null) {
            action.attach(method);
        }
        return method;
    }

    /** Called by merged code as a traced method returns or throws. */
    public static void exit(Object handle) {
        TracedMethod method = (TracedMethod) handle;
        Deque<TracedMethod> open = OPEN.get();
        open.remove(method);
        if (open.isEmpty()) {
            CURRENT.remove();
        }
        if (method.action != null) {
            method.action.release();
        }
    }

    static void print(String line) {
        System.out.println("[agent] " + line);
    }

    public static class Logger {
        public void debug(String format, Object... args) {
            debug(null, format, args);
        }

        /** Replaces each {} with the next argument and appends the rest. */
        public void debug(Throwable error, String format, Object... args) {
            StringBuilder line = new StringBuilder("debug: ");
            int from = 0;
            int used = 0;
            for (int at; used < args.length && (at = format.indexOf("{}", from)) >= 0; from = at + 2) {
                line.append(format, from, at).append(args[used++]);
            }
            line.append(format.substring(from));
            for (; used < args.length; used++) {
                line.append(' ').append(args[used]);
            }
            print(error == null ? line.toString() : line + " " + error);
        }
    }
}
