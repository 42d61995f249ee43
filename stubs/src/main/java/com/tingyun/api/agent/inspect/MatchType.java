// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.api.agent.inspect;

public enum MatchType {
    ExactClass, Interface, BaseClass
}
