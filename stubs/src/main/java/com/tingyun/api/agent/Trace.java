// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.api.agent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Asks the agent to record the method as a traced method of the current action. */
@Retention(RetentionPolicy.CLASS)
public @interface Trace {
    /** The type of the action that a dispatcher starts. */
    String actionType() default "";

    /** Starts an action when none is current. */
    boolean dispatcher() default false;

    /** Starts no action; joins the one whose token the body links. */
    boolean async() default false;

    boolean leaf() default false;
}
