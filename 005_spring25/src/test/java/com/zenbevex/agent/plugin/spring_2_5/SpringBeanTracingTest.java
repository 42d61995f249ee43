/*
 * Checks the Spring 2.5 plug-in. Of the four nested classes, only methods of those annotated
 * @Component or @Service are expected to be traced, each marked as business code and listed in
 * call order. Plain has no annotation and Other only @Deprecated, so neither should add a traced
 * method.
 */
package com.zenbevex.agent.plugin.spring_2_5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.TracedMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/** Runs under the stand-in agent with this part as its plug-in. */
public class SpringBeanTracingTest {
    @Component
    static class Repository {
        String find() {
            return "found";
        }
    }

    @Service
    static class Billing {
        int charge(int cents) {
            return cents;
        }
    }

    static class Plain {
        void run() {
        }
    }

    @Deprecated
    static class Other {
        void run() {
        }
    }

    @Test
    public void componentAndServiceMethodsAreTracedAsBusinessCode() {
        assertEquals("found", new Repository().find());
        assertEquals(5, new Billing().charge(5));
        new Plain().run();
        new Other().run();

        // Every ended action in the shared list is read, so the exact-list check requires that no
        // other test in the same run ended actions with traced methods.
        List<String> traced = new ArrayList<String>();
        for (Action action : Agent.ENDED) {
            for (TracedMethod method : action.tracedMethods) {
                assertTrue(method.businessCode);
                traced.add(method.metricName);
            }
        }
        String prefix = "Java/" + getClass().getName();
        assertEquals(Arrays.asList(prefix + "$Repository/find", prefix + "$Billing/charge"), traced);
    }
}
