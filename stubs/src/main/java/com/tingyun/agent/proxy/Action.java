// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An action of the recorder. It ends when no traced method of it is open on any thread and no
 * token of it is unexpired; it is then printed and kept in {@link Agent#ENDED}.
 */
public class Action {
    private static final AtomicInteger IDS = new AtomicInteger();

    public final String id = String.valueOf(IDS.incrementAndGet());
    public volatile String type;
    public volatile String name;
    private ActionNamePriority namePriority;
    public volatile String callerMetadata;
    public volatile String responseMetadata;
    public final List<TracedMethod> tracedMethods = new CopyOnWriteArrayList<TracedMethod>();
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    private int open;
    private boolean ended;

    public Action(String type) {
        this.type = type;
    }

    public Map<String, Object> getAgentAttributes() {
        return attributes;
    }

    public TracedMethod getTracedMethod() {
        return AgentProxy.getAgent().getTracedMethod();
    }

    public Token getToken() {
        hold();
        return new Token(this);
    }

    public synchronized boolean isStarted() {
        return !ended;
    }

    public void convertToWebAction() {
        type = "web";
    }

    /** Keeps the name of the highest priority so far. */
    public synchronized void setActionName(ActionNamePriority priority, boolean override, String category,
                                           String[] parts) {
        if (namePriority == null || priority.compareTo(namePriority) >= 0) {
            namePriority = priority;
            StringBuilder joined = new StringBuilder(category);
            for (String part : parts) {
                joined.append('/').append(part);
            }
            name = joined.toString();
        }
    }

    public Map<String, List<List<String>>> getExtenalUrlParams() {
        return Agent.externalUrlParams;
    }

    public Action getTransactionState() {
        return this;
    }

    public void processRequestMetadata(String metadata) {
        callerMetadata = metadata;
    }

    public String getResponseMetadata(String by) {
        responseMetadata = "{\"id\":\"" + id + "\"}";
        return responseMetadata;
    }

    void attach(TracedMethod method) {
        method.action = this;
        tracedMethods.add(method);
        hold();
    }

    synchronized void hold() {
        open++;
    }

    void release() {
        synchronized (this) {
            if (--open > 0 || ended) {
                return;
            }
            ended = true;
        }
        Agent.ENDED.add(this);
        StringBuilder block = new StringBuilder("action #" + id + " " + type + " " + name);
        block.append("\n  attributes ").append(attributes);
        block.append("\n  caller metadata ").append(callerMetadata);
        block.append("\n  response metadata ").append(responseMetadata);
        for (TracedMethod method : tracedMethods) {
            block.append("\n  ").append(method);
        }
        Agent.print(block.toString());
    }
}
