/*
 * Sends Google Play purchases to a backend for verification and reports each result through a
 * listener. Call build first so SdkConfig holds device and app info, then optionally set the
 * listener and the maximum verify time. verifyPurchase wraps each Purchase in a GooglePurchase,
 * stores it in a shared static list and posts a signed request. Replies, and the case where
 * product details are missing, go to updateOrderState. It finds list entries by purchase token,
 * records the state, and either notifies the listener or schedules a resend three seconds later.
 * checkOrders resends every entry still pending until the time window runs out.
 */
package com.ralvodex.sdk.purchase;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ralvodex.sdk.purchase.cache.SdkConfig;
import com.ralvodex.sdk.purchase.identifier.AdjustUtil;
import com.ralvodex.sdk.purchase.identifier.AppUtil;
import com.ralvodex.sdk.purchase.sign.SignUtil;
import com.ralvodex.sdk.purchase.net.HttpCallback;
import com.ralvodex.sdk.purchase.net.HttpClient2;
import com.ralvodex.sdk.purchase.net.HttpRequest;
import com.ralvodex.sdk.purchase.net.HttpResponse;
import com.ralvodex.sdk.purchase.adid.AdIdReader;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * intro：订单验证
 */
public class VerifyPurchaseUtil {
    private final String logTag = "SDK_YiFans_Verify";
    private static final VerifyPurchaseUtil instance = new VerifyPurchaseUtil();
    /**
     * The same instance formats localTime and later parses it in isWithinMaxVerifyTime, so the
     * pattern must round-trip.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z");
    /**
     * Stored in milliseconds; the default is 10 s.
     */
    private int     maxVerifyTime = 10000;
    private String  secretKey = "YOUR_SECRET_KEY";

    /**
     * Static and shared by every batch. Each verifyPurchase call empties it, so pending items from
     * an earlier batch are no longer resent, and late replies for them match nothing.
     */
    private static ArrayList<GooglePurchase> purchases = null;
    private static OnVerifyPurchaseListener  verifyListener = null;

    private boolean built = false;
    /**
     * Keeps more than one delayed check from being queued; checkOrders resets it when the check
     * runs.
     */
    private boolean checkScheduled = false;

    private VerifyPurchaseUtil() {}

    public static VerifyPurchaseUtil getInstance() {
        return instance;
    }


    /**
     * 必须调用，实例化相关的数据
     */
    public VerifyPurchaseUtil build(Context context) {
        fillSdkInfo(context);
        built = true;
        return instance;
    }

    private void fillSdkInfo(Context context){
        SdkConfig.platform = "1"; //1安卓
        SdkConfig.language = Locale.getDefault().getLanguage();
        SdkConfig.country = Locale.getDefault().getCountry();
        SdkConfig.osVersion = Build.VERSION.RELEASE;
        SdkConfig.model = Build.MODEL;
        SdkConfig.packageName = context.getPackageName();
        SdkConfig.appVersion = AppUtil.getVersionName(context);
        // The advertising id arrives asynchronously. Requests sent before the callback runs carry
        // whatever SdkConfig.gaid held before.
        AdIdReader.read(context.getApplicationContext(), new AdIdReader.AdIdListener() {
            @Override
            public void onPlayAdIdRead(String gaid) {
                SdkConfig.gaid = gaid;
            }
        });
    }

    // ================== 回调 ===================
    /**
     * 回调订单验证的监听
     */
    public VerifyPurchaseUtil setOnVerifyPurchaseListener(OnVerifyPurchaseListener listener) {
        this.verifyListener = listener;
        return instance;
    }

    /**
     * 最大验证时间，单位s
     */
    public VerifyPurchaseUtil setMaxVerifyTime(int maxSecond){
        // Negative values are ignored. For example, 30 becomes 30000 ms. A value of 0 makes every
        // pending item time out at its first check, because elapsed time plus 3000 always exceeds
        // 0.
        if(maxSecond >= 0) {
            this.maxVerifyTime = maxSecond * 1000;
        }
        return instance;
    }
    /**
     * 订单验证
     */
    public void verifyPurchase(int purchaseCode, List<Purchase> purchases) {
        log("[verifyPurchase] 发起订单验证purchaseCode: " + purchaseCode);
        if(purchases==null || purchases.isEmpty()) {
            log("[verifyPurchase] Purchase list is empty, return");
            return;
        }

        if(this.purchases == null || this.purchases.size() == 0) {
            this.purchases = new ArrayList<>();
        }else {
            this.purchases.clear();
        }
        for(Purchase purchase : purchases) {
            GooglePurchase item = new GooglePurchase();
            // The type decides whether the id is sent as productId or subscriptionId, and which
            // URL is used.
            item.skuType = GoogleBillingUtil.getInstance().getSkuType(purchase.getSku());//inapp or subs
            item.orderId = purchase.getOrderId();
            item.packageName = !TextUtils.isEmpty(purchase.getPackageName()) ? purchase.getPackageName() : SdkConfig.packageName;
            item.purchaseTime = purchase.getPurchaseTime();
            item.purchaseToken = purchase.getPurchaseToken();
            item.productId = purchase.getSku();
            // Kept per item. updateOrderState skips items whose code is not 0, so their replies
            // never reach the listener through that path.
            item.billingResponse = purchaseCode;
            // Marks the start of the verify window that isWithinMaxVerifyTime measures.
            item.localTime = dateFormat.format(new Date());
            // Assumed consumed when auto-consume is on; an in-app server reply can override this.
            item.consumptionState = GoogleBillingUtil.getInstance().isAutoConsumeAsync() ? 1 : 0;
            this.purchases.add(item);
            // Requests go out one by one inside the loop, and replies can arrive in any order.
            sendVerifyRequest(item);
        }
    }

    /**
     * 订单验证
     * @param notes 长度不应超过50个字符
     */
    public void verifyPurchase(int purchaseCode, List<Purchase> purchases, String notes) {
        log("[verifyPurchase] 发起订单验证purchaseCode: " + purchaseCode);
        if(purchases==null || purchases.isEmpty()) {
            log("[verifyPurchase] Purchase list is empty, return");
            return;
        }

        if(this.purchases == null || this.purchases.size() == 0) {
            this.purchases = new ArrayList<>();
        }else {
            this.purchases.clear();
        }
        for(Purchase purchase : purchases) {
            GooglePurchase item = new GooglePurchase();
            item.skuType = GoogleBillingUtil.getInstance().getSkuType(purchase.getSku());//inapp or subs
            item.orderId = purchase.getOrderId();
            item.packageName = !TextUtils.isEmpty(purchase.getPackageName()) ? purchase.getPackageName() : SdkConfig.packageName;
            item.purchaseTime = purchase.getPurchaseTime();
            item.purchaseToken = purchase.getPurchaseToken();
            item.productId = purchase.getSku();
            item.billingResponse = purchaseCode;
            item.localTime = dateFormat.format(new Date());
            item.consumptionState = GoogleBillingUtil.getInstance().isAutoConsumeAsync() ? 1 : 0;
            // For example, 60 characters of notes keep only the first 50. Null or empty notes
            // leave the default empty string.
            if (!TextUtils.isEmpty(notes)){
                if (notes.length() > 50){
                    item.notes = notes.substring(0,50);
                }else {
                    item.notes = notes;
                }
            }
            this.purchases.add(item);
            sendVerifyRequest(item);
        }
    }

    /**
     * 发起验证请求
     */
    private void sendVerifyRequest(final GooglePurchase order) {
        if(order == null) return;
        try {
            JSONObject jsBase = new JSONObject();
            //purchase上传参数
            jsBase.put("orderId", order.orderId);
            jsBase.put("packageName", order.packageName);
            jsBase.put("purchaseTime", order.purchaseTime);
            jsBase.put("purchaseToken", order.purchaseToken);
            // Any type other than "inapp", including null, is sent as subscriptionId.
            if("inapp".equals(order.skuType)) {
                jsBase.put("productId", order.productId);
            }else {
                jsBase.put("subscriptionId", order.productId);
            }

            jsBase.put("billingResponse", order.billingResponse);
            jsBase.put("localTime", order.localTime);
            jsBase.put("expandInfo", order.notes);
            jsBase.put("appVersion", SdkConfig.appVersion);
            jsBase.put("sdkVersion", "1.3.8");
            //商品信息
            SkuDetails skuDetail = GoogleBillingUtil.getInstance().getSkuDetail(order.productId);
            if(skuDetail != null) {
                jsBase.put("price", skuDetail.getPrice());
                jsBase.put("priceAmountMicros", skuDetail.getPriceAmountMicros());
                jsBase.put("priceCurrencyCode", skuDetail.getPriceCurrencyCode());
            }else {
                // With no product list loaded, the inventory is refreshed (if billing is ready)
                // and no request is sent now. The item is marked pending instead, so the retry
                // loop sends it once details may exist. With a loaded list that lacks this
                // product, the request is sent without price fields.
                if(GoogleBillingUtil.getInstance().skuDetailList ==null || GoogleBillingUtil.getInstance().skuDetailList.isEmpty()) {
                    if(GoogleBillingUtil.getInstance().isBillingReady()) {
                        GoogleBillingUtil.getInstance().queryInventoryInApp();
                        GoogleBillingUtil.getInstance().queryInventorySubs();
                    }
                    log("[send] skuDetail is null, will try to get skuDetail of this order[" + order.purchaseToken + "] - sku[" + order.productId + "] again");
                    // State 100 with -1 sends the item through the pending branch, which schedules
                    // a retry or ends it as timed out.
                    updateOrderState(order.purchaseToken, 100, -1);//待处理状态，客户端后续处理相关信息
                    return;
                }else {
                    log("[send] can not find the skuDetail of this order[" + order.purchaseToken +  "] - sku[" + order.productId + "]");
                }
            }
            //统一上传字段
            jsBase.put("platform", SdkConfig.platform);
            jsBase.put("gaid",  SdkConfig.gaid);
            jsBase.put("adjust_id", AdjustUtil.getAdjustAdid());
            jsBase.put("fineboost_id", "");
            jsBase.put("osv",  SdkConfig.osVersion);
            jsBase.put("model", SdkConfig.model);
            jsBase.put("language", SdkConfig.language);
            jsBase.put("country", SdkConfig.country);

            String request = jsBase.toString();
            log("send request: " + request);
            // The posted body holds only the sign field built from the full request JSON.
            String sign = SignUtil.sign(request);
            JSONObject signJS = new JSONObject();
            signJS.put("sign", sign);
            log("[send] orderId==>" + order.orderId);
            String url = SignUtil.decode(SdkConfig.verifyUrl);
            // The subscription URL is used as stored, while the in-app URL is decoded first.
            if("subs".equals(order.skuType)) {
                url = SdkConfig.subscribeUrl;
            }
            log("[send] requestUrl==>" + url);
            HttpClient2.postAsync(new HttpRequest(url), signJS.toString(), new HttpCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        String respContent = new String(response.body,"utf-8");
                        // The reply body is decoded before JSON parsing.
                        respContent = SignUtil.decode(respContent);
                        log("[send] respContent==>" + respContent);
                        JSONObject js = new JSONObject(respContent);
                        // A missing code reads as 0, which updateOrderState reports as
                        // onVerifyError(0).
                        int side_state = js.optInt("code");
                        String side_orderId = order.orderId;
                        String side_tokenId = order.purchaseToken;
                        log("[onResponse] before orderId==>" + side_orderId + " , state==>" + side_state + ", purchaseToken==>" + side_tokenId);
                        int side_purchaseState = -1;
                        // On 200, the server may supply a different token, and that token is used
                        // to find the list entry. If data is absent, purchaseState stays -1, so
                        // updateOrderState reports onVerifyError(200). If data lacks
                        // purchaseState, it reads as 0, which counts as success.
                        if( side_state == 200) {
                            JSONObject data = js.optJSONObject("data");
                            if(data != null) {
                                side_orderId = data.optString("orderId", side_orderId);
                                side_tokenId = data.optString("purchaseToken", side_tokenId);
                                side_purchaseState = data.optInt("purchaseState");
                                if("inapp".equals(order.skuType)){
                                    order.consumptionState = data.optInt("consumptionState", GoogleBillingUtil.getInstance().isAutoConsumeAsync() ? 1 : 0);
                                } else {
                                    order.startTimeMillis = data.optLong("startTimeMillis");
                                    order.expiryTimeMillis = data.optLong("expiryTimeMillis");
                                    order.serverTimeMillis = data.optLong("serverTimeMillis");
                                    order.autoRenewing = data.optBoolean("autoRenewing");
                                }
                            }
                        }else {
                            String msg = js.optString("msg");
                            log("[onResponse] code==>" + side_state + " , msg==>" + msg + ", next will check order again with google");
                        }
                        log("[onResponse] after orderId==>" + side_orderId + " , state==>" + side_state + ", purchaseToken==>" + side_tokenId);
                        updateOrderState(side_tokenId, side_state, side_purchaseState);
                    }catch(Exception e) {
                        e.printStackTrace();
                        if(verifyListener != null) {
                            verifyListener.onVerifyError(203, order);//响应处理失败
                        }
                    }
                }
                @Override
                public void onFailure(HttpRequest request, IOException ex) {
                    ex.printStackTrace();
                    log("[onFailure]: " + ex.getMessage());
                    if(verifyListener != null) {
                        verifyListener.onVerifyError(204, order);//网络原因失败
                    }
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 更新订单状态
     */
    private void updateOrderState(String purchaseToken, int state, int pstate) {
        log("[updateOrderState] " + "purchaseToken: " + purchaseToken + "; responseState: "  +  state +  "; purchaseState: " + pstate);
        if(purchases == null) {
            log("[updateOrderState] orders == null");
            return;
        }
        // Every entry with the matching token is updated, so duplicate tokens each trigger
        // callbacks.
        for(int i = 0; i < purchases.size(); ++i) {
            GooglePurchase item = purchases.get(i);
            if(item.billingResponse != 0) continue;
            if(purchaseToken.equals(item.purchaseToken)) {
                item.state = state;
                // A pending (100) result writes -1, so the item stays first and a later reply can
                // still finish it. Once a real state is stored, repeat 200 replies no longer call
                // the listener.
                boolean isFirst = item.purchaseState == -1;
                if(isFirst){//必须第一次，防止重复回调onVerifyFinish
                    item.purchaseState = pstate;//服务器验证订单状态
                }
                item.resultTime = System.currentTimeMillis();
                // A purchase state of 0 means success. Any other value, including -1, is reported
                // as an error carrying 200.
                if(item.state == 200) {
                    if(isFirst && verifyListener != null) {
                        if(pstate == 0){
                            log("[updateOrderState] onVerifyFinish - " + item.orderId);
                            verifyListener.onVerifyFinish(item);
                        }else {
                            log("[updateOrderState] onVerifyError - " + item.orderId);
                            verifyListener.onVerifyError(item.state, item);
                        }
                    }else {
                        log("[updateOrderState] hasNotChecked: " + isFirst + " or mOnVerifyPurchaseListener == null");
                    }

                }else if(item.state == 100){
                    boolean isNotMax = isWithinMaxVerifyTime(item);
                    log("[updateOrderState] hasNotChecked: " + isFirst + "; maxVerifyTime= " + maxVerifyTime + "; isNotMax= " + isNotMax );
                    if(isFirst){
                        if(isNotMax){
                            scheduleCheckOrder();
                        }else {
                            log("[updateOrderState] verify purchase time out, finish verify action!");
                            if(verifyListener!=null){
                                item.state = 200;
                                item.purchaseState = 2;
                                if("inapp".equals(item.skuType)){
                                    if(GoogleBillingUtil.getInstance().isAutoConsumeAsync()){
                                        item.consumptionState = 1;
                                    }
                                }
                                verifyListener.onVerifyFinish(item);
                            }
                        }
                    }

                }else if(item.state == 500){
                    if(verifyListener != null) {
                        verifyListener.onVerifyFinish(item);
                    }
                }else {
                    if(verifyListener != null) {
                        verifyListener.onVerifyError(item.state, item);
                    }
                }
            }
        }
    }

    /**
     * 判断是否在最大验证时间之内
     */
    private boolean isWithinMaxVerifyTime(GooglePurchase item) {
        boolean result = true;
        try {
            // A parse failure leaves the result true, so the item keeps being treated as inside
            // the window.
            long pTime = dateFormat.parse(item.localTime).getTime();
            long now = System.currentTimeMillis();
            // The 3000 ms margin matches the retry delay, so a retry that would land past the
            // limit is not scheduled. For example, with 10000 ms: 6 s elapsed gives 9000 (retry),
            // while 8 s elapsed gives 11000 (time out).
            if(now - pTime + 3000 > maxVerifyTime) {
                result = false;
            }
        }catch(ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    // ========================== 其他 =============================
    private void checkOrders() {
        log("[checkOrder] ");
        // Cleared before resending so that replies in this round can schedule the next check.
        checkScheduled = false;
        if(purchases == null) {
            log("[checkOrder] orders == null");
            return;
        }
        GooglePurchase item;
        for(int i = 0; i < purchases.size(); ++i) {
            item = purchases.get(i);
            // Only items with a successful billing code that are still pending are resent.
            if(item.billingResponse == 0 && item.state == 100) {
                log("[checkOrder] -> send - orderId: " + item.orderId);
                sendVerifyRequest(item);
            }
        }
    }

    private void scheduleCheckOrder() {
        if(checkScheduled) {
            log("[startCheckOrder] runTimer is true, return");
            return;
        }
        log("[startCheckOrder]");
        checkScheduled = true;
        // A single delayed message, 3 s later, runs checkOrders on the handler's thread.
        handler.sendEmptyMessageDelayed(0, 3000);
    }


    private void log(String msg) {
        if(GoogleBillingUtil.getInstance().isDebug) {
            Log.i(logTag,msg);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the singleton, so
     * checks and their resends run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            log("[handleMessage] to checkOrder -->");
            checkOrders();
        }
    };

    /**
     * 订单验证回调
     */
    public interface OnVerifyPurchaseListener {
        /**
         * 订单校验完成
         */
        void onVerifyFinish(final GooglePurchase order);
        /**
         * 订单校验失败
         */
        void onVerifyError(int stateCode, final GooglePurchase order);
    }

}
