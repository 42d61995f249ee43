package com.zenbevex.agent.plugin.spring_2_5;

import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.InspectAllMethods;
import com.tingyun.api.agent.inspect.InspectWithAnnotation;
import com.tingyun.api.agent.inspect.MatchType;

/**
 * The annotation is named by string rather than class literal, so this class loads without Spring
 * on the classpath.
 */
@InspectWithAnnotation(annotationClasses = {"org.springframework.stereotype.Component"}, type = MatchType.ExactClass, businessCode = true)
public class SpringComponent_Inspect {
    // Marker method: its annotations request tracing of all methods in matching classes.
    @InspectAllMethods
    @Trace
    private static void instrumentation() {
    }
}
