/*
 * Builds one HTTP request to a gacct endpoint and runs it as an AsyncTask, turning the reply into
 * success or failure callbacks. The constructor does all the setup. It appends the query string,
 * picks GET when there is no JSON body and POST otherwise, sets the headers, logs the request with
 * the authorization value masked, and applies any proxy from system properties. doInBackground
 * then executes the request and stores the status code in a field, and parses a reply into a
 * JSONObject only for status 200. onPostExecute reads that same status field and routes to
 * onSucceeded or onFailure, which subclasses override.
 */
package jp.co.gu3.gacct;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.gu3.Ggx;
import jp.co.gu3.SendLogKit;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AsyncTask can be executed only once, so a new sender is built for each request.
 */
class AbstractSender extends AsyncTask<Object, Integer, JSONObject> {
    // ユーザーエージェント
    public static String userAgent = null;

    // ステータス
    protected int status = 0;

    // リクエスト用インスタンス
    AbstractHttpMessage request = null;

    // クライアント用インスタンス
    DefaultHttpClient client = null;

    // リクエストの設定
    public AbstractSender(int gacctVersion , // gacctバージョン
                          String url , // リクエストURL
                          String gameKey , // ゲームキー
                          ArrayList<BasicNameValuePair> qs , // Queryパラメータ
                          JSONObject jsonObject ) { // JSONパラメータ

        // URL文字列を設定する
        if( qs != null ) {
            // The pairs are form-encoded in UTF-8 and joined with &, e.g. currency=USD and
            // price=1.0 give url?currency=USD&price=1.0.
            url += "?"+URLEncodedUtils.format( qs , "UTF-8" );
        }

        // (GETかPOSTか)リクエストタイプを設定する
        if( jsonObject == null ) {
            // GETリクエストを作る
            request = new HttpGet( url );
        } else {
            // POSTリクエストを作る
            request = new HttpPost( url );
        }

        // リクエストボディを設定する
        if( jsonObject != null ) {
            // Only reached for POST, so the cast to HttpPost below always holds.
            try {
                // リクエストボディを作る
                StringEntity entity = new StringEntity( jsonObject.toString() , "application/json" , "UTF-8" );
                // Not chunked, so the body is sent with a fixed Content-Length.
                entity.setChunked( false );
                // Overrides the content type set by the StringEntity constructor with this exact
                // header value.
                entity.setContentType( "application/json; charset=utf-8" );
                ( (HttpPost) request ).setEntity( entity );

            } catch( UnsupportedEncodingException e ) {
                // On this failure the POST is still built and sent, just without a body.
                Log.e( "gacct" , e.getMessage() );
            }
        }

        // ヘッダーを設定する
        request.setHeader( "X-GACCT-Version" , ""+gacctVersion );
        request.setHeader( "X-Gumi-Device-Platform" , "android" );
        // The game key travels in the Authorization header and is masked in the log below.
        request.setHeader( "Authorization" , "gumi "+gameKey );
        // userAgent is static and shared by all senders; the value present at construction time is
        // used, and when it is null the client's default agent applies.
        if( userAgent != null ) { request.setHeader( "User-Agent" , userAgent ); }

        // リクエスト内容をログに送る
        Header headers[] = request.getAllHeaders();
        HashMap< String , String > logj = new HashMap< String , String >();
        for( Header header : headers ) {
            // 認証情報はログに残さない
            String value = "authorization".equalsIgnoreCase( header.getName() ) ? "***" : header.getValue();
            logj.put( "header_"+header.getName().toLowerCase() , value );
        }
        // Absent values are logged as empty strings, so the map holds no nulls.
        logj.put( "url" , ( url != null ) ? url : "" );
        logj.put( "json" , ( jsonObject != null ) ? jsonObject.toString() : "" );
        logj.put( "user_agent" , ( userAgent != null ) ? userAgent : "" );
        SendLogKit.postLog( logj , "paymentkit.gacct.java.AbstractSender" , SendLogKit.LL_INFO );

        // クライアントを準備する
        client = new DefaultHttpClient();

        // プロキシを設定する
        String portStr = System.getProperty( "http.proxyPort" );
        String host = System.getProperty( "http.proxyHost" );
        // A proxy is set only when both host and port properties exist; a port that is not a
        // number makes Integer.valueOf throw NumberFormatException out of the constructor.
        if(( portStr != null )&&( host != null )) {
            HttpHost proxy = new HttpHost( host , Integer.valueOf( portStr ) );
            client.getParams().setParameter( ConnRoutePNames.DEFAULT_PROXY , proxy );
        }
    }

    // リクエストを行なう
    @Override
    protected JSONObject doInBackground( Object ... params ) {
        // Runs on the AsyncTask worker thread; params are ignored because the request was fully
        // built in the constructor.
        try {
            // リクエストを処理する
            HttpResponse response = client.execute( (HttpUriRequest) request );

            // ステータスを設定する
            status = response.getStatusLine().getStatusCode();

            // JSONを返却する
            if( status == HttpStatus.SC_OK ) {
                // Reached only for status 200; any other status leaves the body unread and falls
                // through to return null, with the code kept in status.
                String jsonString = EntityUtils.toString( response.getEntity() , "UTF-8" );
                // A body that is not a JSON object throws JSONException, caught below, which also
                // yields null.
                return new JSONObject( jsonString );
            }

        } catch( JSONException e ) {
            Log.e( "GacctClient" , e.getMessage() );
            SendLogKit.postLog( "error" , "GacctClient(JSONException): "+e.getMessage() , "paymentkit.gacct.java.AbstractSender" , SendLogKit.LL_ERROR );
        } catch( IOException e ) {
            Log.e( "GacctClient" , e.getMessage() );
            SendLogKit.postLog( "error" , "GacctClient(IOException): "+e.getMessage() , "paymentkit.gacct.java.AbstractSender" , SendLogKit.LL_ERROR );
        } catch( IllegalStateException e ) {
            Log.e( "GacctClient" , e.getMessage() );
            SendLogKit.postLog( "error" , "GacctClient(IllegalStateException): "+e.getMessage() , "paymentkit.gacct.java.AbstractSender" , SendLogKit.LL_ERROR );
        }

        // null covers every failure: a non-200 status, bad JSON or an exception; when no response
        // arrived, status keeps its initial 0.
        return null;
    }

    // リクエスト処理の終了をUIスレッドで通知する
    @Override
    protected void onPostExecute( final JSONObject json ) {
        // json is final so the Runnable can capture it; status is read from the field when the
        // Runnable runs.
        Ggx.runOnMainThread( new Runnable() {
            @Override
            public void run() {
                if( json != null ) {
                    try {
                        // is_error true counts as failure even with HTTP 200, so onFailure gets
                        // (200, reasons); a missing reasons key throws and lands in the catch.
                        if( json.has( "is_error" ) && json.getBoolean( "is_error" ) ) {
                            onFailure( status , json.getString( "reasons" ) );
                        } else {
                            onSucceeded( json );
                        }
                    } catch( JSONException e ) {
                        // Any JSONException here, including one thrown by a subclass onSucceeded,
                        // is reported as status 500 with the exception message.
                        onFailure( HttpStatus.SC_INTERNAL_SERVER_ERROR , e.getMessage() );
                    }
                } else {
                    // The message embeds the status, e.g. a 404 gives "404 Unknown Error (Json Not
                    // Found)" and a network exception gives "0 Unknown Error (Json Not Found)".
                    onFailure( status , status+" Unknown Error (Json Not Found)" );
                }
            }
        } );
    }

    // リクエスト処理の成功を通知する
    protected void onSucceeded( JSONObject json ) throws JSONException {}

    // リクエスト処理の失敗を通知する
    protected void onFailure( int status , String reasons ) {}
}
