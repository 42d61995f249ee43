// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.agent.proxy.datastore.paser;

public final class URLParser {
    /**
     * Reads jdbc:type:[sub:]//host[:port][,host[:port]...]/name[;...|?...]; a URL without hosts
     * (an in-process database such as jdbc:h2:mem:shop) is taken as one on localhost.
     */
    public static ConnectionInfo parser(String url) {
        String rest = url.startsWith("jdbc:") ? url.substring(5) : url;
        String type = rest.substring(0, rest.indexOf(':'));
        int slashes = rest.indexOf("//");
        if (slashes < 0) {
            return new SingleHostConnectionInfo(type, cut(rest.substring(type.length() + 1)), "localhost");
        }
        String hostsAndName = cut(rest.substring(slashes + 2));
        int slash = hostsAndName.indexOf('/');
        String hosts = slash < 0 ? hostsAndName : hostsAndName.substring(0, slash);
        String name = slash < 0 ? "" : hostsAndName.substring(slash + 1);
        return hosts.contains(",") ? new ConnectionInfo.MultipleHosts(type, name, hosts)
                : new SingleHostConnectionInfo(type, name, hosts);
    }

    /** Drops the properties after ';' or '?'. */
    private static String cut(String text) {
        int end = text.length();
        for (char c : new char[]{';', '?'}) {
            end = text.indexOf(c) >= 0 ? Math.min(end, text.indexOf(c)) : end;
        }
        return text.substring(0, end);
    }
}
