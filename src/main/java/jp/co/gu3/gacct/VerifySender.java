/*
 * Handles a purchase verification reply. It reads the transaction id and four coin counts, then
 * calls PaymentKit.consumeProduct with that id. Next it logs the values and reports them to the
 * native onSucceeded, along with a VerifyData holding the product and order ids. The product id is
 * kept from construction because the fields read from the reply do not include it.
 */
package jp.co.gu3.gacct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.gu3.SendLogKit;
import jp.co.gu3.payment.PaymentKit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class VerifySender extends AbstractSender {
    /**
     * Set once in the constructor and copied into VerifyData on success.
     */
    String productId = null;

    // リクエストの設定
    public VerifySender(
                int gacctVersion , // gacctバージョン
                String url , // リクエストURL
                String gameKey , // ゲームキー
                ArrayList<BasicNameValuePair> qs , // Queryパラメータ
                JSONObject jsonObject , // JSONパラメータ
                String _productId ) { // ProductID

        super( gacctVersion , url , gameKey , qs , jsonObject );
        productId = _productId;
    }

    // リクエスト処理終了を通知する
    @Override
    public void onSucceeded( JSONObject json ) throws JSONException {

        // 設定情報を取り出す
        String orderId = json.getString( "success_transaction_id" );
        // All five keys are read before consumeProduct, so a missing or non-integer field throws
        // JSONException first; then nothing is consumed and the base class reports a 500 failure.
        int currentFreeCoin = json.getInt( "current_free_coin" );
        int currentPaidCoin = json.getInt( "current_paid_coin" );
        int additionalFreeCoin = json.getInt( "additional_free_coin" );
        int additionalPaidCoin = json.getInt( "additional_paid_coin" );
        // Consumption is requested before native code hears of the result, using the transaction
        // id as the order id.
        PaymentKit.consumeProduct( orderId );

        // 検証時の情報をJAVAからネイティブに通知する
        VerifyData data = new VerifyData();
        data.productId = productId;
        data.orderId = orderId;

        Map< String , String > logj = new HashMap< String , String >();
        logj.put( "order_id" , orderId );
        logj.put( "current_free_coin" , String.valueOf(currentFreeCoin) );
        logj.put( "current_paid_coin" , String.valueOf(currentPaidCoin) );
        logj.put( "additional_free_coin" , String.valueOf(additionalFreeCoin) );
        logj.put( "additional_paid_coin" , String.valueOf(additionalPaidCoin) );
        logj.put( "verify_product_id" , data.productId );
        logj.put( "verify_order_id" , data.orderId );
        SendLogKit.postLog( logj , "paymentkit.gacct.java.VerifySender.onSucceeded" , SendLogKit.LL_INFO );

        // ネイティブにApp通貨の設定情報を通知する
        onSucceeded( currentFreeCoin , currentPaidCoin , additionalFreeCoin , additionalPaidCoin , data );
    }
    public native void onSucceeded( int currentFreeCoin , int currentPaidCoin ,
                                    int additionalFreeCoin , int additionalPaidCoin , VerifyData _data );

    // リクエスト処理の失敗を通知する
    @Override
    public native void onFailure( int status , String reasons );
}
