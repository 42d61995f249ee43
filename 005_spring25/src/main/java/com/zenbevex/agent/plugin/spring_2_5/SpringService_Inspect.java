package com.zenbevex.agent.plugin.spring_2_5;

import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.InspectAllMethods;
import com.tingyun.api.agent.inspect.InspectWithAnnotation;
import com.tingyun.api.agent.inspect.MatchType;

/**
 * Same matching as SpringComponent_Inspect, but for Spring's Service annotation; the string name
 * avoids a compile-time dependency on Spring.
 */
@InspectWithAnnotation(annotationClasses = {"org.springframework.stereotype.Service"}, type = MatchType.ExactClass, businessCode = true)
public class SpringService_Inspect {
    // Marker method: its annotations request tracing of all methods in matching classes.
    @InspectAllMethods
    @Trace
    private static void instrumentation() {
    }
}
