/*
 * Holds one purchase as it moves through server verification. Fields are copied from the billing
 * library's purchase when the item is created, then filled in from the server's reply. The getters
 * give callers read-only access, while the verifier in the same package writes the fields
 * directly.
 */
package com.ralvodex.sdk.purchase;

import java.io.Serializable;

/**
 * 验证完成的订单对象
 */
public class GooglePurchase implements Serializable {
    //原始字段
    String     orderId;              //订单ID
    String     packageName;          //包名
    long       purchaseTime;         //下单时间
    String     purchaseToken;        //购买凭证
    String     productId;            //productId / inapp or subscriptionId / subs
    int        billingResponse;      //响应码：0成功
    /**
     * 100 means the item is still pending and will be re-sent by the verifier's periodic check.
     * 200 means the server answered. Any other value is the server's own code, passed on to the
     * listener.
     */
    int        state;                //验证处理状态：100未验证；200已验证
    /**
     * -1 means no server result has been recorded yet. The verifier only overwrites it while it is
     * still -1, so the finish or error callback fires once per item.
     */
    int        purchaseState = -1;   //订单状态：0成功，2待处理
    int        consumptionState = 0; //商品消耗状态，0未消耗，1已消耗
    long       resultTime;           //验证的返回时间
    /**
     * Written with the verifier's date pattern and parsed back with the same pattern to measure
     * how long verification has been running.
     */
    String     localTime;            //客户端下单时间，用于判断不能超时
    String     skuType;              //inapp or subs
    String     notes = "";           //额外信息，游戏方自定义内容;长度不应超过50个字符
    long       startTimeMillis;      //开始时间 --> 仅订阅有效
    long       expiryTimeMillis;     //过期时间 --> 仅订阅有效
    long       serverTimeMillis;     //服务器时间(毫秒),用于订阅是否过期比较 --> 仅订阅有效
    boolean    autoRenewing;         //是否自动续费 --> 仅订阅有效
    int        subPaymentState;      //订阅的付费状态

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getProductId() {
        return productId;
    }

    public int getBillingResponse() {
        return billingResponse;
    }

    public int getState() {
        return state;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public int getConsumptionState() {
        return consumptionState;
    }

    public String getSkuType() {
        return skuType;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getExpiryTimeMillis() {
        return expiryTimeMillis;
    }

    public long getServerTimeMillis() {
        return serverTimeMillis;
    }

    public int getSubPaymentState() {
        return subPaymentState;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /**
     * 判断订阅是否有效
     */
    public boolean isValidSub(){
        // Compares against the server's clock, not the device's. For example, server 1000 and
        // expiry 2000 gives true. For in-app items, or when the reply had no data, both stay 0 and
        // the result is false.
        return serverTimeMillis < expiryTimeMillis ;
    }
}
