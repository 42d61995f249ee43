// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.api.agent.datastore;

public class GenericParameters {
    public static ExternalParameters vendor(String vendor) {
        ExternalParameters parameters = new ExternalParameters();
        parameters.vendor = vendor;
        return parameters;
    }
}
