/*
 * Result of an asynchronous request: a response, or the IOException that ended it.
 */
package com.ralvodex.sdk.purchase.net;

import java.io.IOException;

public interface HttpCallback {
    void onResponse(HttpResponse response);

    void onFailure(HttpRequest request, IOException ex);
}
