/*
 * Handles the charge limit reply by reading the age and the accepted and rejected price lists,
 * logging them, and passing them to the native onSucceeded as an int and two double arrays.
 * Failures go straight to the native onFailure.
 */
package jp.co.gu3.gacct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.gu3.SendLogKit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ChargeLimitSender extends AbstractSender {

    // リクエストの設定
    public ChargeLimitSender(
                int gacctVersion , // gacctバージョン
                String url , // リクエストURL
                String gameKey , // ゲームキー
                ArrayList<BasicNameValuePair> qs , // Queryパラメータ
                JSONObject jsonObject ) { // JSONパラメータ

        super( gacctVersion , url , gameKey , qs , jsonObject );
    }

    // リクエスト処理終了を通知する
    @Override
    public void onSucceeded( JSONObject json ) throws JSONException {
        Map< String , String > logj = new HashMap< String , String >();

        // 設定情報を取り出す
        int age = json.getInt( "age" );
        logj.put( "age" , String.valueOf(age) );

        // A missing age, accept_prices or reject_prices key, or a non-numeric entry, throws
        // JSONException; the base class then reports a 500 failure and the native onSucceeded is
        // not called.
        JSONArray acceptPricesJson = json.getJSONArray( "accept_prices" );
        JSONArray rejectPricesJson = json.getJSONArray( "reject_prices" );
        double acceptPrices[] = new double[ acceptPricesJson.length() ];
        double rejectPrices[] = new double[ rejectPricesJson.length() ];

        // Entries are copied by index and logged under numbered keys, e.g. accept_prices [100,
        // 500] gives acceptPrices_0=100.0 and acceptPrices_1=500.0; an empty list gives a
        // zero-length array and no keys.
        for( int i=0 ; i<acceptPricesJson.length() ; ++i ) { acceptPrices[ i ] = acceptPricesJson.getDouble( i ); logj.put( "acceptPrices_"+String.valueOf(i) , String.valueOf(acceptPrices[ i ]) ); }
        for( int i=0 ; i<rejectPricesJson.length() ; ++i ) { rejectPrices[ i ] = rejectPricesJson.getDouble( i ); logj.put( "rejectPrices_"+String.valueOf(i) , String.valueOf(rejectPrices[ i ]) ); }

        SendLogKit.postLog( logj , "paymentkit.gacct.java.ChargeLimitSender.onSucceeded" , SendLogKit.LL_INFO );

        // ネイティブにApp通貨の設定情報を通知する
        onSucceeded( age , acceptPrices , rejectPrices );
    }
    public native void onSucceeded( int age , double[] acceptPrices , double[] rejectPrices );

    // リクエスト処理の失敗を通知する
    @Override
    public native void onFailure( int status , String reasons );
}
