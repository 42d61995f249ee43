// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy.external;

import com.tingyun.api.agent.datastore.ExternalParameters;
import com.tingyun.api.agent.datastore.GenericParameters;

import java.net.URI;

public final class ExternalParametersFactory {
    /** An external call of the library to the uri (scheme://host:port/path). */
    public static ExternalParameters createForGenericExternal(String library, String uri, String operation) {
        URI parsed = URI.create(uri);
        return GenericParameters.vendor(library).protocol(parsed.getScheme())
                .instance(parsed.getHost(), parsed.getPort()).uri(parsed.getPath()).build();
    }
}
