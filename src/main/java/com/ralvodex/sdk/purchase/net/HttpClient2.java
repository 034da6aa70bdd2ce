/*
 * Sends JSON POST requests over HTTPS, either directly with post or through postAsync, which runs
 * on a shared pool of three threads and retries IO failures. post sets up the connection from the
 * HttpRequest's url, timeouts and headers, writes the body, and builds an HttpResponse with the
 * status and headers, adding the body bytes on 200 and unzipping gzip responses. A status of 400
 * or more becomes an IOException, and postAsync counts each one toward req.maxRetries before
 * calling onFailure.
 */
package com.ralvodex.sdk.purchase.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpClient2 {
    /**
     * A fixed pool of three threads with an unbounded queue, so extra tasks wait instead of being
     * rejected.
     */
    public static ExecutorService executor = new ThreadPoolExecutor(3, 3,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    public static void postAsync(final HttpRequest req, final String body, final HttpCallback callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The count starts at 1 for the first try, so maxRetries is the total number of
                // attempts: with maxRetries 3 the third failure calls onFailure, and a value of 1
                // or less allows one attempt. A null result from post is passed to onResponse as
                // it is.
                int retryCount = 1;
                while (true) {
                    try {
                        HttpResponse httpResponse = post(req, body);
                        callback.onResponse(httpResponse);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        retryCount++;
                        if (retryCount > req.maxRetries) {
                            callback.onFailure(req, e);
                            return;
                        }
                    }
                }
            }
        };
        executor.execute(task);
    }

    public static HttpResponse post(HttpRequest req, String body) throws IOException {
        URL url = null;
        try {
            url = new URL(req.url);
            // Connection: close is set through req before req's headers are copied onto the
            // connection below.
            req.setHeader("Connection", "close");
        } catch (MalformedURLException e) {
            throw new IOException("Create Url object error! url=" + req.url);
        }

        SSLContext sslcontext;
        try {
            sslcontext = SSLContext.getInstance("TLS");
            // Passing nulls to init selects the default key managers, trust managers and random
            // source.
            sslcontext.init(null, null, null);
        } catch (Exception e) {
            throw new IOException("Create SSLContext error! url=" + req.url);
        }

        HttpsURLConnection conn = null;
        InputStream inStream = null;
        DataOutputStream out = null;
        ByteArrayOutputStream outputStream = null;
        try {
            conn = (HttpsURLConnection) url.openConnection();

            conn.setSSLSocketFactory(sslcontext.getSocketFactory());
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(req.connectTimeout);
            conn.setReadTimeout(req.readTimeout);
            conn.setUseCaches(false);


            // Content-Type is set first, so a header of the same name in req.headers replaces it.
            conn.setRequestProperty("Content-Type", "application/json");
            if (req.headers != null) {
                for (Map.Entry<String, String> entry : req.headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            out = new DataOutputStream(conn.getOutputStream());
            // writeBytes writes only the low byte of each char, so the body has to be ASCII or
            // Latin-1 to arrive intact.
            out.writeBytes(body);
            out.flush();
            int statusCode = conn.getResponseCode();
            // -1 means the length is unknown or could not be parsed, which turns off the length
            // check.
            long contentLength = -1;

            String lenStr = conn.getHeaderField("Content-Length");
            if (lenStr != null) {
                try {
                    contentLength = Long.parseLong(lenStr);
                } catch (Exception e) {
                }
            }

            HttpResponse res = new HttpResponse();
            res.statusCode = statusCode;
            res.headers = conn.getHeaderFields();
            if (statusCode == 200) {
                // 服务层正确返回
                String contentEncoding = conn.getHeaderField("Content-Encoding"); // gzip
                inStream = conn.getInputStream();
                if ("gzip".equals(contentEncoding)) {
                    inStream = new GZIPInputStream(inStream);
                }
                outputStream = new ByteArrayOutputStream();
                long total = copyStream(inStream, outputStream);
                // The byte check applies only to uncompressed bodies, because Content-Length
                // counts compressed bytes; a mismatch returns null instead of a response.
                if (contentLength != -1 && !("gzip".equals(contentEncoding))) {
                    if (contentLength != total) {
                        return null;
                    }
                }

                byte[] data = outputStream.toByteArray();
                res.body = data;
            } else if (statusCode >= 400) {
                throw new IOException("Server Side is Error!");
            }
            return res;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Copies until the end of the stream in 4096-byte chunks and returns the number of bytes;
     * neither stream is closed here.
     */
    public static long copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0;
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

}
