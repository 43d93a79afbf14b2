/*
 * Turns billing results into plain data objects, logs each one through SendLogKit and passes it to
 * native callbacks on the main thread through Ggx.runOnMainThread. PaymentKit calls these entry
 * points from its IabHelper listeners. onPurchaseSucceeded also records each purchase in
 * PaymentKit.orderedPurchases, where it waits to be consumed, sent again by resumePayment or
 * reported as already owned.
 */
package jp.co.gu3.payment;

import android.util.Base64;

import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;

import java.util.HashMap;
import java.util.Map;

import jp.co.gu3.Ggx;
import jp.co.gu3.SendLogKit;

public class Delegate
{
    // callbackMessage
    public static void onCallbackMessage (final String message, final DelegateType type) {
        final Map<String, String> res = new HashMap<String, String>();
        res.put("message", message);
        res.put("type", type.name());
        SendLogKit.postLog(res, "paymentkit.payment.java.onCallbackMessage", SendLogKit.LL_INFO);
    	Ggx.runOnMainThread(new Runnable(){
	        @Override
	        public void run()
	        {
	        	// Native code receives the enum ordinal, so the order of the DelegateType
	        	// constants is part of the contract with it.
	        	callbackMessage(message, type.ordinal());
	        }
    	});
    }
    static native void callbackMessage(String message, int type);
    
    // purchaseFinished
    public static void onPurchaseFinished(final boolean isSuccess) {
        SendLogKit.postLog("Delegate.onPurchaseFinished isSuccess: " + isSuccess, "paymentkit.payment.java.onPurchaseFinished", SendLogKit.LL_INFO);
    	Ggx.runOnMainThread(new Runnable(){
	        @Override
	        public void run()
	        {
	        	purchaseFinished(isSuccess);
	        }
        });
    }
    static native void purchaseFinished(boolean isSuccess);
    
    // purchaseSucceeded
    public static void onPurchaseSucceeded(final Purchase[] purchases) {
    	// The array is filled before the runnable is posted and is not changed after that, so the
    	// native call sees it complete.
    	final PurchaseData[] sendData = new PurchaseData[purchases.length];
        Map<String, String> res = new HashMap<String, String>();
        for (int i=0; i<purchases.length; i++){
        	Purchase purchase = purchases[i];
        	// Keyed by order ID, so if the same order arrives again it replaces the earlier entry
        	// instead of adding a second one.
        	PaymentKit.orderedPurchases.put(purchase.getOrderId(), purchase);
        	
        	PurchaseData data = new PurchaseData();
        	data.orderId = purchase.getOrderId();
        	data.productId = purchase.getSku();
        	data.signature = purchase.getSignature();
        	// The original JSON is Base64-encoded with NO_WRAP, so native code receives it as one
        	// line with no line breaks.
        	data.data = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP);
        	sendData[i] = data;

            // Keys carry the array index, e.g. order_id_0 and order_id_1, so several purchases can
            // share one log map without overwriting each other.
            res.put("order_id_" + String.valueOf(i), data.orderId);
            res.put("product_id_" + String.valueOf(i), data.productId);
            res.put("signature_" + String.valueOf(i), data.signature);
            res.put("data_" + String.valueOf(i), data.data);
        }
        SendLogKit.postLog(res, "paymentkit.payment.java.onPurchaseSucceeded", SendLogKit.LL_INFO);

    	Ggx.runOnMainThread(new Runnable(){
	        @Override
	        public void run()
	        {
	        	purchaseSucceeded(sendData);
	        }
    	});
    }
    static native void purchaseSucceeded(PurchaseData[] purchases);

    // updateProductDetails
    public static void onUpdateProductDetails(final SkuDetails[] skuDetails) {
    	final ProductData[] productData = new ProductData[skuDetails.length];
        Map<String, String> res = new HashMap<String, String>();
        for (int i=0; i<skuDetails.length; i++){
        	SkuDetails skuDetail = skuDetails[i];
        	ProductData data = new ProductData();
        	// Removes a trailing space and parenthesised suffix, e.g. "Gem Pack (My Game)" becomes
        	// "Gem Pack".
        	data.localizedTitle = PaymentKit.titleSuffixRegex.matcher(skuDetail.getTitle()).replaceAll("");
        	data.localizedDescription = skuDetail.getDescription();
        	data.localizedPrice = skuDetail.getPrice();
        	// Converts micros to currency units: 1990000 micros gives 1.99f.
        	data.price = skuDetail.getPriceAmountMicros() / 1000000.0f;
        	data.id = skuDetail.getSku();
        	data.currency = skuDetail.getPriceCurrencyCode();
        	productData[i] = data;
        	
            // Null text fields are logged as empty strings; price is a primitive, so it always has
            // a value.
            res.put("localized_title_" + String.valueOf(i), data.localizedTitle == null ? "" : data.localizedTitle);
            res.put("localized_description_" + String.valueOf(i), data.localizedDescription == null ? "" : data.localizedDescription);
            res.put("localized_price_" + String.valueOf(i), data.localizedPrice == null ? "" : data.localizedPrice);
            res.put("id_" + String.valueOf(i), data.id == null ? "" : data.id);
            res.put("currency_" + String.valueOf(i), data.currency == null ? "" : data.currency);
            res.put("price_" + String.valueOf(i), String.valueOf(data.price));
        }
        SendLogKit.postLog(res, "paymentkit.payment.java.onUpdateProductDetails", SendLogKit.LL_INFO);
        
    	Ggx.runOnMainThread(new Runnable(){
	        @Override
	        public void run()
	        {
	            updateProductDetails(productData);
	        }
    	});
    }
    static native void updateProductDetails(ProductData[] products);
    
}
