/*
 * Stand-in for the in-app billing helper, which talks to the device's app store. Billing can't
 * be had here: this store answers unpaid. Its inventory starts empty and only a test's own call
 * fills it; a purchase flow stays pending, shows nothing, and ends with the activity result
 * handed to handleActivityResult. Like the device's helper, it refuses a consume while a flow is
 * pending. Written from PaymentKit's calls.
 */
package com.android.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONException;

public class IabHelper {
    private static final int IABHELPER_USER_CANCELLED = -1005;

    /** The store's products and owned purchases. */
    public final Inventory store = new Inventory();

    private int pendingRequestCode = -1;
    private OnIabPurchaseFinishedListener pendingListener = null;

    /**
     * The public key is dropped, so handleActivityResult checks no signature on the purchase data,
     * unlike the device's helper, which verifies each purchase against this key.
     */
    public IabHelper(Context context, String publicKey) {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The listener is called at once with success, while the device's helper first binds to the
     * store's service and reports later.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void dispose() {
        pendingRequestCode = -1;
        pendingListener = null;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        pendingRequestCode = requestCode;
        pendingListener = listener;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingListener == null || requestCode != pendingRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = pendingListener;
        dispose();

        int response = data == null ? IABHELPER_USER_CANCELLED
                : data.getIntExtra("RESPONSE_CODE", IABHELPER_USER_CANCELLED);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (resultCode == Activity.RESULT_OK && response == 0 && purchaseData != null && signature != null) {
            try {
                Purchase purchase = new Purchase("inapp", purchaseData, signature);
                store.addPurchase(purchase);
                listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
                return true;
            } catch (JSONException e) {
                response = -1002;
            }
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed (response: " + response + ")"), null);
        return true;
    }

    /**
     * The listener runs on the calling thread before this returns, unlike the device's helper,
     * which queries on a background thread and reports afterwards.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        Inventory answer = new Inventory();
        answer.purchaseMap.putAll(store.purchaseMap);
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (store.skuMap.containsKey(sku)) {
                    answer.skuMap.put(sku, store.skuMap.get(sku));
                }
            }
        }
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), answer);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        if (pendingListener != null) {
            throw new IllegalStateException("Can't consume while a purchase flow is in progress.");
        }
        store.purchaseMap.remove(purchase.getSku());
        listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
    }
}
