/*
 * Builds the path reported for an outgoing request, appending selected query and header values
 * when the current action lists parameters for that request's URI; on any exception it falls back
 * to what was gathered.
 */
package com.zenbevex.agent.plugin.okhttp30;

import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.external.ExternalMetrics;

import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;

public class UriUtils {

    public static String getExternalParamPath(Request request) {

        StringBuilder namedUri = new StringBuilder();
        String uri = null;
        String path = "/";
        try {

            uri = ExternalMetrics.getUnsafeURI(request.url().uri());

            path = ExternalMetrics.getPath(request.url().uri());

            // Maps a URI to lists of parameter names; index 0 holds the query names and index 2
            // the header names, as read below.
            Map<String,List<List<String>>> uriparams = AgentProxy.getAgent().getAction().getExtenalUrlParams();

            if (uriparams != null && uriparams.containsKey(uri)) {
                List<List<String>> params = uriparams.get(uri);

                String urlParams = request.url().uri().getQuery();
                // An absent or empty query string skips query matching but still allows header
                // matching.
                if(urlParams != null && !"".equals(urlParams)){
                    Map<String,String> urlParameters = ExternalMetrics.getRequestParameterMap(urlParams);
                    if(urlParameters != null && params != null && params.size() >= 0){
                        ExternalMetrics.handlerNamedUri(namedUri,params.get(0),urlParameters);
                    }
                }

                Headers headers = request.headers();
                if(headers != null){
                    List<String>headerParams = params.get(2);
                    if (headerParams != null)
                    {
                        // Each configured header present in the request adds one "&name=value"
                        // pair, taking its value from Headers.get, which is the last value of that
                        // header.
                        for (String headerParam : headerParams) {
                            for (String headerName : headers.names()) {
                                if (headerParam.equals(headerName)) {
                                    namedUri.append("&").append(headerParam).append("=").append(headers.get(headerName));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The leading separator becomes "?": with path "/api" and a matched header X-Id of 7,
        // "&X-Id=7" gives "/api?X-Id=7"; with no matches the result is just the path, "/" by
        // default.
        if(namedUri.length() > 0){
            namedUri.replace(0,1,"?");
        }

        namedUri.insert(0,path);
        return namedUri.toString();
    }

}
