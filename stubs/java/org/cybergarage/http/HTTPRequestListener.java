/*
 * Small working replacement of the CyberLink HTTP package (org.cybergarage.http), which no registry
 * serves. Written from its callers (stream/HTTPServer, CustomHTTPServer): only the members they call.
 */
package org.cybergarage.http;

/** Receives every request that an HTTPServer reads. */
public interface HTTPRequestListener {
    void httpRequestRecieved(HTTPRequest httpReq);
}
