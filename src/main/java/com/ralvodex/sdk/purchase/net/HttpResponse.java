package com.ralvodex.sdk.purchase.net;

import java.util.List;
import java.util.Map;

public class HttpResponse {
    public int statusCode;
    /**
     * Each name maps to all its values.
     */
    public Map<String, List<String>> headers;
    /** Set only for status 200, otherwise null. */
    public byte[] body;
}
