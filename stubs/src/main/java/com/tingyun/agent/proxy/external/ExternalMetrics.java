// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy.external;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** How an external call's URI is reported. */
public final class ExternalMetrics {
    public static String getProtocol(URI uri) {
        return uri.getScheme();
    }

    public static String getHost(URI uri) {
        return uri.getHost();
    }

    /** The URI's port, or the scheme's default where it has none. */
    public static int getPort(URI uri) {
        if (uri.getPort() >= 0) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /** The path, "/" when empty. */
    public static String getPath(URI uri) {
        String path = uri.getRawPath();
        return path == null || path.isEmpty() ? "/" : path;
    }

    /** scheme://host:port/path, without the query. */
    public static String getUnsafeURI(URI uri) {
        return getProtocol(uri) + "://" + getHost(uri) + ":" + getPort(uri) + getPath(uri);
    }

    /** "a=1&b=2" as a map; a name without '=' maps to "". */
    public static Map<String, String> getRequestParameterMap(String query) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (!pair.isEmpty()) {
                parameters.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : pair.substring(equals + 1));
            }
        }
        return parameters;
    }

    /** Appends &name=value for each listed name present in the parameters. */
    public static void handlerNamedUri(StringBuilder namedUri, List<String> names, Map<String, String> parameters) {
        if (names == null) {
            return;
        }
        for (String name : names) {
            if (parameters.containsKey(name)) {
                namedUri.append('&').append(name).append('=').append(parameters.get(name));
            }
        }
    }
}
