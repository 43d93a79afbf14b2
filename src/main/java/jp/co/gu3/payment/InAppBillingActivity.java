/*
 * Short-lived activity used in LAUNCH_NEW_ACTIVITY mode: it starts the purchase flow, receives its
 * result and finishes. If it is destroyed before IabHelper has taken a result, it passes a
 * cancelled result and releases the processing lock, so that native code still hears that the
 * purchase ended.
 */
package jp.co.gu3.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class InAppBillingActivity extends Activity {
	boolean created = false;
	boolean isReceiveData = false;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any activity result ends this activity; results that IabHelper does not take are passed
        // to the superclass.
        isReceiveData = PaymentKit.handleActivityResult(requestCode, resultCode, data);
        if (!isReceiveData) {
        	super.onActivityResult(requestCode, resultCode, data);
        }
        finish();
	}
	
	@Override
	public void onCreate(Bundle b) {
  super.onCreate(b);
  // created starts out false for each new instance, so only a second onCreate on this same
  // instance takes this branch.
  if (created) {
  	Log.d("InAppBillingActivity", "already created activity");
  } else {
  	created = true;
  	// The extras are set by PaymentKit.startPayment; if launchPurchaseFlow refuses, for example
  	// because a purchase is already in progress, the activity closes at once.
  	boolean result = PaymentKit.launchPurchaseFlow(this, getIntent().getExtras().getString("productId"), getIntent().getExtras().getString("payload"));
  	if (!result) {
    	finish();
  	}
  }
	}
	
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	    
	    if (!isReceiveData) {
        	// force onPurchaseFinished
    		Intent intent = new Intent();
    		// RESPONSE_CODE 1 is the value that onIabPurchaseFinished treats as PURCHASE_CANCELED.
    		intent.putExtra("RESPONSE_CODE", 1);
            PaymentKit.handleActivityResult(PaymentKit.REQUEST_CODE, Activity.RESULT_CANCELED, intent);
            // Clears both flags here as well, in case the helper calls no listener for this
            // cancelled result.
            PaymentKit.unlock();
	    }
	}
	
	
	
}
