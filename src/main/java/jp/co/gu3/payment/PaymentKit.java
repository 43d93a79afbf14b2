/*
 * A static layer over IabHelper for in-app billing. init builds the helper and runs its setup;
 * queryInventory fetches product details and owned purchases; startPayment launches the purchase
 * flow, either in the current activity or through InAppBillingActivity; consumeProduct consumes a
 * stored purchase by its order ID. The state they share is the helper, the isProcessing and
 * isResumeBlock flags, and orderedPurchases, the map of unconsumed purchases that drives
 * resumePayment and the already-owned check. Every result reaches native code through Delegate.
 */
package jp.co.gu3.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billing.util.IabHelper;
import com.android.billing.util.IabResult;
import com.android.billing.util.Inventory;
import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import jp.co.gu3.Ggx;
import jp.co.gu3.SendLogKit;

/**
 * All state is static, so the process has one billing session, and init replaces it.
 */
public class PaymentKit {

    /** 起動モード */
    public enum LaunchMode { 
        /** 新規アクティビティでLaunchPurchaseFlowを起動する */
        LAUNCH_NEW_ACTIVITY,
        /** メインのアクティビティでLaunchPurchaseFlowを起動する */
        LAUNCH_MAIN_ACTIVITY
        };
	
	/** IabHelper 参照 */
	public static IabHelper IabHelper = null;
	
	/** purchaseを使用した呼び出しのrequest code */
    static final int REQUEST_CODE = 10001;

    /** アイテム名の不要文字列除去正規表現 */
    final static Pattern titleSuffixRegex = Pattern.compile("\\s\\(.*\\)$"); 

    /** プロセス中か否か。処理中のユーザーからの購入操作を拒否する */
    protected static boolean isProcessing = false;
    /** 支払いの再開を抑止するか否か */
    protected static boolean isResumeBlock = false;

    /** 複数orderIdを管理する辞書型({key=orderId, value=Purchase}) */
    final static ConcurrentHashMap<String, Purchase> orderedPurchases = new ConcurrentHashMap<String, Purchase>();
	
	/** 起動するアクティビティ */
    static LaunchMode launchMode = LaunchMode.LAUNCH_NEW_ACTIVITY;
	
	// IabHelper.queryInventoryAsync()のコールバックインターフェース
	// インベントリの取得完了時にコールされます。
	static IabHelper.QueryInventoryFinishedListener onQueryInventoryFinished = new IabHelper.QueryInventoryFinishedListener()
	{
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
        	Log.d("PaymentKit", "finished queryInventory()");
            SendLogKit.postLog("Start", "paymentkit.payment.java.onQueryInventoryFinished", SendLogKit.LL_INFO);
        	// On failure, native code gets QUERY_INVENTORY_FAILED and orderedPurchases stays as it
        	// was.
        	if (result.isFailure()) {
                SendLogKit.postLog("failure", result.getMessage(), "paymentkit.payment.java.onQueryInventoryFinished", SendLogKit.LL_ERROR);
        		Delegate.onCallbackMessage(result.getMessage(), DelegateType.QUERY_INVENTORY_FAILED);
        	} else {
        		List<SkuDetails> skuDetails = inventory.getAllSkuDetails();
        		// Product details are sent to native code before the log map is built; log keys
        		// are indexed, e.g. sku_datail_sku_0.
        		Delegate.onUpdateProductDetails(skuDetails.toArray(new SkuDetails[skuDetails.size()]));
                Map<String, String> res = new HashMap<String, String>();
                for (int i=0; i<skuDetails.size(); i++) {
                    String index = String.valueOf(i);
                    SkuDetails item = skuDetails.get(i);
                    res.put("sku_datail_sku_" + index, item.getSku());
                    res.put("sku_datail_type_" + index, item.getType());
                    res.put("sku_datail_price_" + index, item.getPrice());
                    res.put("sku_datail_title_" + index, item.getTitle());
                    res.put("sku_datail_description_" + index, item.getDescription());
                    res.put("sku_datail_price_amount_micros_" + index, String.valueOf(item.getPriceAmountMicros()));
                    res.put("sku_datail_currency_code_" + index, item.getPriceCurrencyCode());
                }
        		List<Purchase> items = inventory.getAllPurchases();
        		for (int i=0; i<items.size(); i++) {
                    String index = String.valueOf(i);
                    Purchase item = items.get(i);
                    // Each purchase the inventory reports is stored by order ID; startPayment
                    // checks these entries for PURCHASE_ALREADY_OWNED, and resumePayment sends
                    // them again.
                    orderedPurchases.put(item.getOrderId(), item);
                    res.put("purchase_item_type_" + index, item.getItemType());
                    res.put("purchase_order_id_" + index, item.getOrderId());
                    res.put("purchase_package_name_" + index, item.getPackageName());
                    res.put("purchase_sku_" + index, item.getSku());
                    res.put("purchase_purchase_time_" + index, String.valueOf(item.getPurchaseTime()));
                    res.put("purchase_purchase_state_" + index, String.valueOf(item.getPurchaseState()));
                    res.put("purchase_development_payload_" + index, item.getDeveloperPayload());
                    res.put("purchase_token_" + index, item.getToken());
                    res.put("purchase_signature_" + index, item.getSignature());
        		}
        		// Runs after the map is filled, so unconsumed purchases from earlier sessions are
        		// sent to native code unless a purchase is in progress or one was just reported.
        		resumePayment();
                SendLogKit.postLog(res, "paymentkit.payment.java.onQueryInventoryFinished", SendLogKit.LL_INFO);
        	}
        }
	};

	// IabHelper.launchPurchaseFlow()のコールバックインターフェース
	// 課金処理完了時にコールされます。
    static IabHelper.OnIabPurchaseFinishedListener onPurchaseFinished = new IabHelper.OnIabPurchaseFinishedListener()
    {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			// The flags are cleared first, so a new purchase is allowed while the Delegate calls
			// below run; case 0 then sets isResumeBlock again.
			unlock();
			
			Log.d("InAppBillingActivity", "onIabPurchaseFinished: " + result.getResponse());
            SendLogKit.postLog("response", String.valueOf(result.getResponse()), "paymentkit.payment.java.onIabPurchaseFinished", SendLogKit.LL_INFO);
			switch (result.getResponse()) {
            // Responses -1005 and 1 become PURCHASE_CANCELED, 0 is success, and any other value
            // becomes PURCHASE_FAILED.
            case -1005:
            case 1: // どちらもキャンセルとして扱う
                Delegate.onCallbackMessage(result.getMessage(), DelegateType.PURCHASE_CANCELED);
                break;
			case 0:
                orderedPurchases.put(purchase.getOrderId(), purchase);
                // Makes the next resumePayment call skip sending, so this purchase, which is
                // already reported below, is not sent twice; that call clears the flag.
                isResumeBlock = true;
                Delegate.onPurchaseSucceeded(new Purchase[]{purchase});
                break;
            default:
                Delegate.onCallbackMessage(result.getMessage(), DelegateType.PURCHASE_FAILED);
                break;
			}
            // Sent for every response, after the specific callback above.
            Delegate.onPurchaseFinished(result.isSuccess());
		}
	};
	
    // IabHelper.consumeAsync() のコールバックインターフェース
    static IabHelper.OnConsumeFinishedListener onConsumeFinished = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	// 消費処理を終えた購入を辞書から削除する
        	orderedPurchases.remove(purchase.getOrderId());
            // The entry was removed whether the consume succeeded or not; a failed consume is only
            // logged, so the purchase is neither resumed nor reported as owned until a later
            // inventory query stores it again.
            Log.d("PaymentKit", "comsumed " + result + " " + purchase);
            Map<String, String> res = new HashMap<String, String>();
            res.put("response", String.valueOf(result.getResponse()));
            res.put("message", result.getMessage());
            res.put("is_success", String.valueOf(result.isSuccess()));
            res.put("purchase_item_type", purchase.getItemType());
            res.put("purchase_order_id", purchase.getOrderId());
            res.put("purchase_package_name", purchase.getPackageName());
            res.put("purchase_sku", purchase.getSku());
            res.put("purchase_purchase_time", String.valueOf(purchase.getPurchaseTime()));
            res.put("purchase_purchase_state", String.valueOf(purchase.getPurchaseState()));
            res.put("purchase_development_payload", purchase.getDeveloperPayload());
            res.put("purchase_token", purchase.getToken());
            res.put("purchase_signature", purchase.getSignature());
            SendLogKit.postLog(res, "paymentkit.payment.java.onConsumeFinished", SendLogKit.LL_INFO);
        }
    };


	public static Activity getCurrentActivity() {
		return Ggx.getCurrentActivity();
	}

	/** Purchaseフローを起動する */
    static boolean launchPurchaseFlow(Activity activity, String productId, String purchasePayload) {
    	// isProcessing is the lock that allows one purchase at a time; it is cleared by unlock,
    	// from onIabPurchaseFinished or InAppBillingActivity.onDestroy, or in the catch block
    	// below.
    	if (isProcessing) return false;
    	
        if (IabHelper == null) {
            SendLogKit.postLog("Error", "IabHelper is null", "paymentkit.payment.java.launchPurchaseFlow", SendLogKit.LL_ERROR);
            return false;
        }
        
        // Set before the launch call, so a second call made while the flow is running returns
        // false.
        isProcessing = true;
    	try {
        	IabHelper.launchPurchaseFlow(activity, productId, REQUEST_CODE, onPurchaseFinished, purchasePayload);
        	return true;
        } catch (Exception e) {
            Map<String, String> res = new HashMap<String, String>();
            res.put("error", e.toString());
            res.put("product_id", productId);
            SendLogKit.postLog(res, "paymentkit.payment.java.launchPurchaseFlow", SendLogKit.LL_ERROR);
            Log.e("PaymentKit", e.getMessage());
        	isProcessing = false;
            // force onPurchaseFinished
    		IabHelper.handleActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
        	// After the helper is given the cancelled result, native code also receives
        	// PURCHASE_FAILED with the exception message.
        	Delegate.onCallbackMessage(e.getMessage(), DelegateType.PURCHASE_FAILED);
        	return false;
        }
    }

	
	public static void init(String publicKey)
	{
        // Both flags are reset, so a lock left by an earlier session does not block purchases.
        isProcessing = false;
        isResumeBlock = false;

        SendLogKit.addTagSetting("paymentkit.**");

		// The new helper becomes the shared IabHelper only after its setup succeeds; until then
		// startPayment and queryInventory return early.
		final IabHelper helper = new IabHelper(getCurrentActivity(), publicKey);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
            
            @Override
            public void onIabSetupFinished(IabResult result)
            {
            	// Any earlier helper is disposed when the new setup finishes, whatever the
            	// outcome; after a failure IabHelper stays null.
            	if (IabHelper != null) {
            		IabHelper.dispose();
            		IabHelper = null;
            	}
            	if (result.isSuccess()){
                    SendLogKit.postLog("Success", "paymentkit.payment.java.init", SendLogKit.LL_INFO);
                	IabHelper = helper;
                	Delegate.onCallbackMessage(result.getMessage(), DelegateType.SETUP_SUCCEEDED);
            	} else {
                    SendLogKit.postLog("Failed", "paymentkit.payment.java.init", SendLogKit.LL_ERROR);
                	helper.dispose();
                	Delegate.onCallbackMessage(result.getMessage(), DelegateType.SETUP_FAILED);
            	}
            }
		});
	}

	static public void setLaunchMode (LaunchMode mode)
	{
		launchMode = mode;
	}

	static public void initWithResourceId (String publicKeyId)
	{
		// publicKeyId has the form "type/name", e.g. "string/billing_key" looks up
		// R.string.billing_key; without a slash, ids[1] throws ArrayIndexOutOfBoundsException.
		String [] ids = publicKeyId.split("/");

		Activity activity = getCurrentActivity();
		
		int resId = activity.getResources().getIdentifier(ids[1], ids[0], activity.getPackageName());
		// getString throws Resources.NotFoundException when the lookup returned 0.
		String publicKey = activity.getString(resId);
		
		init(publicKey);
	}


	public static void startPayment(String productId)
	{
	    // Uses the fixed payload "paymentPayload".
	    startPayment(productId, "paymentPayload");
	}

	public static void startPayment(final String productId, final String payload)
	{
	    // Before setup has succeeded, this returns without any callback to native code.
	    if (IabHelper == null) return;
	    SendLogKit.postLog("Start", "paymentkit.payment.java.startPayment", SendLogKit.LL_INFO);
	    // 同じ商品の未消費の購入がある場合、起動しない
	    for (Purchase p : orderedPurchases.values()) {
            // Matches by SKU, so any stored unconsumed purchase of this product, including one
            // found by queryInventory, blocks a new purchase until consumeProduct's consume
            // removes it.
            if (p.getSku().equals(productId)) {
                Delegate.onCallbackMessage(productId, DelegateType.PURCHASE_ALREADY_OWNED);
                return;
            }
        }
        SendLogKit.postLog("product_id", productId, "paymentkit.payment.java.startPayment", SendLogKit.LL_INFO);
        
        final Activity activity = getCurrentActivity();

        switch (launchMode) {
        case LAUNCH_MAIN_ACTIVITY:
        	// In this mode the flow starts on the calling thread in the current activity, and the
        	// result of launchPurchaseFlow is ignored; the purchase result reaches IabHelper only
        	// through handleActivityResult.
        	launchPurchaseFlow(activity, productId, payload);
        	break;
        case LAUNCH_NEW_ACTIVITY:
        	// In this mode the decision to launch is made in InAppBillingActivity.onCreate, which
        	// finishes at once if launchPurchaseFlow refuses.
        	activity.runOnUiThread(new Runnable(){
        		@Override
        		public void run()
        		{
        			final Intent intent = new Intent(activity, InAppBillingActivity.class);
        			intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        			intent.putExtra("productId", productId);
        			intent.putExtra("payload", payload);
        			activity.startActivity(intent);
        		}
        	});
        	break;
        }
	}
	
    // queryInventoryAsync()をUIスレッドで実行する
    public static void queryInventory(final String[] skus)
    {
        if (IabHelper == null){
            SendLogKit.postLog("error", "IabHelper is null", "paymentkit.payment.java.queryInventory", SendLogKit.LL_ERROR);
            return;
        }
        // The array is copied into a list before posting, so later changes to skus do not reach
        // the query.
        final List<String> moreSkus = new ArrayList<String>();
        Collections.addAll(moreSkus, skus);
        getCurrentActivity().runOnUiThread(new Runnable(){
            
            @Override
            public void run()
            {
            	try{
                    // The first argument, true, asks for product details as well as purchases; an
                    // exception thrown when the query starts is reported as
                    // QUERY_INVENTORY_FAILED.
                    IabHelper.queryInventoryAsync(true, moreSkus, onQueryInventoryFinished);
            	} catch (Exception e) {
                    SendLogKit.postLog("error", e.toString(), "paymentkit.payment.java.queryInventory", SendLogKit.LL_ERROR);
            		Delegate.onCallbackMessage(e.getMessage(), DelegateType.QUERY_INVENTORY_FAILED);
            	}
            }
        });
    }

	
    
    /** アプリに対して消費されていないアイテムの通知を行う。 */
    public static void resumePayment() {
        // Sends every stored unconsumed purchase through onPurchaseSucceeded, but only when setup
        // is done, no purchase is in progress and no purchase was just reported.
        if (IabHelper != null && !isProcessing && !isResumeBlock) {
            Log.d("PaymentKit", "start resumePayment()");
            
            if (orderedPurchases.size() > 0){
                SendLogKit.postLog("resumePayment Succeeded", "paymentkit.payment.java.resumePayment", SendLogKit.LL_INFO);
                Delegate.onPurchaseSucceeded(orderedPurchases.values().toArray(new Purchase[orderedPurchases.size()]));
            }
        }
        // Cleared on every call, so one block skips only one resume.
        isResumeBlock = false;
    }
	
	
    /** アイテムの消費を行う。 */
    public static void consumeProduct(final String orderId) {
        Log.d("PaymentKit", "start finishedPurchase()");
        SendLogKit.postLog("order_id", orderId, "paymentkit.payment.java.consumeProduct", SendLogKit.LL_INFO);
        // The lock only excludes other blocks synchronized on this map; the consume itself runs
        // later on the UI thread, outside it.
        synchronized (orderedPurchases) {
            // An unknown order ID does nothing except the log lines.
            if (orderedPurchases.containsKey(orderId)) {
                getCurrentActivity().runOnUiThread(new Runnable(){
                    
                    @Override
                    public void run()
                    {
                        // IllegalStateException の間は1秒おきに再試行する。UIスレッドを止めないよう、
                        // 待たずに1秒後の実行として投稿し直す
                        try {
                            // Looked up again on each attempt. The consume itself is
                            // asynchronous, and onConsumeFinished removes the entry, so a retry
                            // finds nothing once an earlier consume of this order has finished.
                            Purchase purchase = orderedPurchases.get(orderId);
                            if (purchase != null) {
                                IabHelper.consumeAsync(purchase, onConsumeFinished);
                            }
                        } catch (IllegalStateException e) {
                            Log.e("PaymentKit", "finishedPurchase() " + e.getMessage());
                            Map<String, String> res = new HashMap<String, String>();
                            res.put("error", e.toString());
                            res.put("order_id", orderId);
                            SendLogKit.postLog(res, "paymentkit.payment.java.consumeProduct", SendLogKit.LL_ERROR);
                            // this is the anonymous Runnable, so the whole lookup-and-consume step
                            // runs again, on the main looper.
                            new Handler(Looper.getMainLooper()).postDelayed(this, 1000);
                        }
                    }
                });
            }
            // Cleared even when the order ID was not found.
            isResumeBlock = false;
            SendLogKit.postLog("End", "paymentkit.payment.java.consumeProduct", SendLogKit.LL_INFO);
        }
    }
    
	
    /** 処理中フラグと再開抑止フラグを解除する */
    public static void unlock() {
        isProcessing = false;
        isResumeBlock = false;
    }
    
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Needs a non-null IabHelper. The return value tells InAppBillingActivity whether to pass
        // the result to its superclass and whether to send a cancel when it is destroyed.
        return IabHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    // オブジェクトの解放を行う
    public static void dispose()
    {
        // Native code gets no callback here; afterwards startPayment and queryInventory return
        // early until init succeeds again.
        if (IabHelper != null) {
            IabHelper.dispose();
            IabHelper = null;
            SendLogKit.postLog("result", "dispose", "paymentkit.payment.java.dispose", SendLogKit.LL_INFO);
        }
    }
}
