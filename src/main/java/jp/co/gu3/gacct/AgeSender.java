/*
 * Sends the age registration request and hands the outcome to native code. On success it logs the
 * reply JSON and calls the no-argument native onSucceeded, so native code learns only that it
 * worked; failures go straight to the native onFailure, which replaces the empty base method.
 */
package jp.co.gu3.gacct;

import java.util.ArrayList;

import jp.co.gu3.SendLogKit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class AgeSender extends AbstractSender {

    // リクエストの設定
    public AgeSender(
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
        SendLogKit.postLog( "json" , json.toString() , "paymentkit.gacct.java.AgeSender.onSucceeded" , SendLogKit.LL_INFO );
        onSucceeded();
    }
    public native void onSucceeded();

    // リクエスト処理の失敗を通知する
    @Override
    public native void onFailure( int status , String reasons );
}
