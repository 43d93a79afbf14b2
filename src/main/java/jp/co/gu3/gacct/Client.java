/*
 * Static entry points that build gacct requests and start them asynchronously. Each call creates a
 * fresh sender and executes it, so results arrive later through that sender's native callbacks,
 * not as return values. sendAge and sendVerify POST a JSON body, while sendChargeLimit sends a GET
 * with query parameters. setUserAgent sets the static header value that senders read in their
 * constructors.
 */
package jp.co.gu3.gacct;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.gu3.SendLogKit;
import jp.co.gu3.payment.PaymentKit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Client {

    /********** 年齢登録リクエスト **********/
    public static void sendAge( int gacctVersion , // gacctバージョン
                                String gacctUrl , // gacctリクエストURL
                                String gameKey , // ゲームキー
                                int birthYear , // 年齢に使用する年
                                int birthMonth , // 年齢に使用する月
                                int birthDay ) { // 年齢に使用する日
        try {
            // JSONパラメータを作る
            JSONObject jsonBody = new JSONObject();
            // The date parts go in as separate integers with no range check here; the server
            // decides whether the date is valid.
            jsonBody.put( "birth_year" , birthYear );
            jsonBody.put( "birth_month" , birthMonth );
            jsonBody.put( "birth_day" , birthDay );

            // ログパラメータを作る
            Map< String , String > logj = new HashMap< String , String >();
            logj.put( "birth_year" , String.valueOf( birthYear ) );
            logj.put( "birth_month" , String.valueOf( birthMonth ) );
            logj.put( "birth_day" , String.valueOf( birthDay ) );
            SendLogKit.postLog( logj , "paymentkit.gacct.java.sendAge" , SendLogKit.LL_INFO );

            // 送信処理を準備する
            AgeSender sender = new AgeSender( gacctVersion , gacctUrl , gameKey , null , jsonBody );

            // 送信処理を始める
            sender.execute();

        } catch( JSONException e ) {
            // Only building the JSON can throw here; in that case nothing is sent and no native
            // callback fires.
            Log.e( "gacct" , e.getMessage() );
            SendLogKit.postLog( "error" , e.getMessage() , "paymentkit.gacct.java.sendAge" , SendLogKit.LL_ERROR );
        }
    }

    /********** 課金制限取得リクエスト **********/
    public static void sendChargeLimit( int gacctVersion , // gacctバージョン
                                        String gacctUrl , // gacctリクエストURL
                                        String gameKey , // ゲームキー
                                        String defaultCurrency , // 請求に使用するデフォルトの通貨種別
                                        double[] prices ) { // 課金に設定する請求金額

        // Queryパラメータを作る
        ArrayList< BasicNameValuePair > qs = new ArrayList< BasicNameValuePair >();
        // prices must not be null; an empty array sends only the currency.
        qs.add( new BasicNameValuePair( "currency" , defaultCurrency ) );
        // Each price becomes a repeated price key after the currency, e.g. JPY with {120, 240}
        // gives currency=JPY&price=120.0&price=240.0, since Double.toString always writes a
        // decimal part.
        for( double p : prices ) { qs.add( new BasicNameValuePair( "price" , Double.toString( p ) ) ); }

        // 送信処理を準備する
        ChargeLimitSender sender = new ChargeLimitSender( gacctVersion , gacctUrl , gameKey , qs , null );

        // 送信処理を始める
        sender.execute();
    }

    /********** 検証リクエスト **********/
    public static void sendVerify( int gacctVersion , // gacctバージョン
                                   String gacctUrl , // gacctリクエストURL
                                   String gameKey , // ゲームキー
                                   String paymentCurrency , // 課金情報の通貨種別
                                   String productId , // ProductID
                                   String price_currency , // 課金情報の通貨種別
                                   double price , // 課金情報の値段
                                   String signedData , // SignedData
                                   String signature ) { // Signature
        try {
            // JSONパラメータを作る
            JSONObject jsonBody = new JSONObject();

            // ログパラメータを作る
            Map< String , String > logj = new HashMap< String , String >();

            // ログに渡す必須パラメータを作る
            jsonBody.put( "signed_data" , signedData );
            // signed_data and signature are always sent, even when the price data below is left
            // out.
            jsonBody.put( "signature" , signature );
            logj.put( "signed_data" , signedData );
            logj.put( "signature" , signature );

            // 渡せる金額情報があれば渡す
            if( (price_currency != null) && (price > 0) ) {
                // Price and currency are added only together, when price_currency is non-null and
                // price is positive; e.g. price 0 sends just the signed data and signature.
                jsonBody.put( "price" , price );
                jsonBody.put( "currency" , price_currency );
                logj.put( "price" , String.valueOf( price ) );
                logj.put( "currency" , price_currency );
            }

            // productId is not put in the body; the sender holds it and returns it to native code
            // with the result.
            SendLogKit.postLog( logj , "paymentkit.gacct.java.sendVerify" , SendLogKit.LL_INFO );

            // 送信処理を準備する
            VerifySender sender = new VerifySender( gacctVersion , gacctUrl , gameKey , null , jsonBody , productId );

            // 送信処理を始める
            sender.execute();

        } catch( JSONException e ) {
            Log.e( "gacct" , e.getMessage() );
            SendLogKit.postLog( "error" , e.getMessage() , "paymentkit.gacct.java.sendVerify" , SendLogKit.LL_ERROR );
        }
    }

    /********** ユーザーエージェント設定 **********/
    public static void setUserAgent( final String _userAgent ) {
        SendLogKit.postLog( "user_agent" , _userAgent , "paymentkit.gacct.java.setUserAgent" , SendLogKit.LL_INFO );
        // The assignment is posted to the UI thread of the current activity, so a sender built
        // before this Runnable runs still uses the old value.
        PaymentKit.getCurrentActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                AbstractSender.userAgent = _userAgent;
            }
        } );

    }
}
