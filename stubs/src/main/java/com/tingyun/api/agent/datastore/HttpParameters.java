// Stand-in for the monitoring agent (stubs/): not the real agent.
package com.tingyun.api.agent.datastore;

/** Parameters of an HTTP call; the inbound headers are set through the builder. */
public class HttpParameters extends GenericParameters {
}
