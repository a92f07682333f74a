/*
 * Only isBillingSupported, getPurchases and getBuyIntent add to requests, which AppHost and the
 * tests read. Concurrent collections let tests change subscriptions while the billing library
 * calls in from other threads. getPurchases ignores the continuation token and answers in one
 * page. Only type "subs" lists anything, and each subscription is stamped with the time of the
 * query, where the Play Store gives the time of purchase.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Play Store's in-app billing service, to which the anjlab library binds; the
 * Play Store is not here. It answers unpaid: billing is supported, no purchase is owned and
 * every buy request is declined as cancelled by the user; the rest is unsupported. Only a test's
 * own call adds a subscription or takes it away.
 */
public class PlayBillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /** Subscribed product ids, each with whether it auto-renews. */
    private final Map<String, Boolean> subscriptions = new ConcurrentHashMap<>();
    /** The names of the calls that the app made, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public void addSubscription(String productId, boolean autoRenewing) {
        subscriptions.put(productId, autoRenewing);
    }

    public void removeSubscription(String productId) {
        subscriptions.remove(productId);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        requests.add("isBillingSupported");
        return RESULT_OK;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        requests.add("getPurchases");
        ArrayList<String> products = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("subs".equals(type)) {
            for (Map.Entry<String, Boolean> subscription : subscriptions.entrySet()) {
                try {
                    data.add(new JSONObject()
                            .put("packageName", packageName)
                            .put("productId", subscription.getKey())
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("purchaseToken", "token-" + subscription.getKey())
                            .put("autoRenewing", subscription.getValue())
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                products.add(subscription.getKey());
                // An empty signature, where the Play Store signs each purchase's data.
                signatures.add("");
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", products);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        requests.add("getBuyIntent");
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName,
            List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku,
            String type, String developerPayload, Bundle extraParams) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type,
            String continuationToken, Bundle extraParams) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type,
            Bundle extraParams) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, code);
        return bundle;
    }
}
