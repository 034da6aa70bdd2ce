/*
 * Settings for one HTTP request: URL, headers, attempt count and the two timeouts. A second
 * setHeader with the same name replaces the earlier value.
 */
package com.ralvodex.sdk.purchase.net;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    public String url;
    public Map<String, String> headers = new HashMap<>();
    /** Total number of attempts that HttpClient2.postAsync makes. */
    public int maxRetries = 3;
    public int connectTimeout = 15000;
    public int readTimeout = 15000;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }
}
