// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy;

/** In rising priority: a name stands until one of the same or a higher priority is set. */
public enum ActionNamePriority {
    FRAMEWORK_LOW, FRAMEWORK_HIGH
}
