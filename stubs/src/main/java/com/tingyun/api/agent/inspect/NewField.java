// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.api.agent.inspect;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface NewField {
}
