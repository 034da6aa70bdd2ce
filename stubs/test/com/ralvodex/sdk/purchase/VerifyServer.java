/* Stand-in for the purchase-verification server (see README): HTTPS on localhost, for tests and the example. */
package com.ralvodex.sdk.purchase;

import com.ralvodex.sdk.purchase.sign.SignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Decodes each POSTed {"sign": ...} with SignUtil and answers in the same encoding: paid for a
 * purchase token that a test marked paid, unpaid (404) for any other, HTTP 400 for a body it can't
 * decode. Its path "/subscribe" answers for subscriptions, any other path for in-app products.
 */
public class VerifyServer {
    /** The orders it decoded, as the SDK sent them. */
    public final List<JSONObject> orders = new CopyOnWriteArrayList<>();
    /** Every POST it received, decodable or not. */
    public final AtomicInteger posts = new AtomicInteger();

    private final Map<String, JSONObject> paid = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public VerifyServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "https://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Marks a purchase token paid. The record's fields (consumptionState for a product;
     * startTimeMillis, expiryTimeMillis and autoRenewing for a subscription) go into the answer.
     */
    public void markPaid(String purchaseToken, JSONObject record) {
        paid.put(purchaseToken, record);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        posts.incrementAndGet();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        byte[] answer;
        try {
            String sign = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)).getString("sign");
            JSONObject order = new JSONObject(SignUtil.decode(sign));
            orders.add(order);
            boolean subscription = exchange.getRequestURI().getPath().equals("/subscribe");
            answer = SignUtil.sign(answer(order, subscription).toString()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private JSONObject answer(JSONObject order, boolean subscription) throws Exception {
        JSONObject record = paid.get(order.getString("purchaseToken"));
        if (record == null) {
            return new JSONObject().put("code", 404).put("msg", "purchase not found");
        }
        JSONObject data = new JSONObject(record.toString())
                .put("orderId", order.getString("orderId"))
                .put("purchaseToken", order.getString("purchaseToken"))
                .put("purchaseState", 0);
        if (subscription) {
            data.put("serverTimeMillis", System.currentTimeMillis());
        }
        return new JSONObject().put("code", 200).put("data", data);
    }
}
