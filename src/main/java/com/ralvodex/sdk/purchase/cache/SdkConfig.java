/*
 * Holds process-wide mutable settings as public static fields. The identity and device values
 * start null until they are assigned, while the payload strings and endpoint addresses for
 * subscription requests are preset.
 */
package com.ralvodex.sdk.purchase.cache;

public class SdkConfig {
     /**
      * Each of these fields starts null, and every reader in the process sees the same value.
      */
     public static String apiKey;
     public static String apiSecret;
     public static String sessionToken;
     public static String deviceToken;
     public static String clientId;
     public static String productId;
     public static String packageName;
     public static String signature;
     public static String platform;
     public static String language;
     public static String country;
     public static String osVersion;
     public static String model;
     public static String appVersion;
     public static String gaid;
     public static String verifyUrl;
    /**
     * Preset encoded strings, paired A and B for each request kind; this class keeps them only as
     * opaque text.
     */
    public static String subscribePayloadA = "bk4QzjBG+0IQarg9TUaLTS9N1Ih6L1Ns3B6bkIFWsx3hcjopLNPAaDLPfAvdazdU";
    public static String subscribePayloadB = "bk4QzjBG+0IQarg9TUaLTS9N1Ih6L1Ns3B6bkIFWsx1dt8KRtbZvfCLdslDFW9banMj006ygiSK2ryfJphCbCg==";
    public static String showPayloadA = "BH1Xae2v9u9CU+CnZwCqHPwbLldkH1OWCscDs9lWSX1cfROujrBMlyC2eQWZPmvA";
    public static String showPayloadB = "BH1Xae2v9u9CU+CnZwCqHPwbLldkH1OWCscDs9lWSX0jc+4sTCidCC0DYD1hgKe+7TzsNmPV5nikLP6CRTCJ+w==";
    /**
     * Endpoints for the subscribe request and its show variant; as public static fields they can
     * be reassigned at run time.
     */
    public static String subscribeUrl = "https://iap.sdk-service.example/api/subscribe/google";
    public static String subscribeShowUrl = "https://iap.sdk-service.example/api/subscribe/google/show";
}
