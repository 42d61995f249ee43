// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.api.agent.inspect;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a hook class that the agent merges into the library class it names. */
@Retention(RetentionPolicy.CLASS)
public @interface Inspect {
    /** The class aimed at; the hook's own name when empty. */
    String originalName() default "";

    MatchType type() default MatchType.ExactClass;
}
