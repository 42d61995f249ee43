// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.api.agent.inspect;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Applies the marker method's trace to every method of the classes annotated with one of these. */
@Retention(RetentionPolicy.CLASS)
public @interface InspectWithAnnotation {
    String[] annotationClasses();

    MatchType type() default MatchType.ExactClass;

    boolean businessCode() default false;
}
