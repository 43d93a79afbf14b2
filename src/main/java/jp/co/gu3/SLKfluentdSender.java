package jp.co.gu3;

import java.io.IOException;

import jp.co.gu3.async.AsyncResult;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * Posts a batch of logs as one JSON array to a fluentd HTTP input. The server URL's path is the
 * fluentd tag. Runs on the caller's thread.
 */
public class SLKfluentdSender extends SLKLogSender {

	public SLKfluentdSender(SLKLogger logger, String tag, double interval, int retryMax) {
		super(logger, tag, interval, retryMax);
	}

	@Override
	public void send(JSONArray logs, AsyncResult result) {
		HttpPost request = new HttpPost(logger.getServerURL());
		DefaultHttpClient client = new DefaultHttpClient();
		int status = 0;
		try {
			StringEntity entity = new StringEntity(logs.toString(), "UTF-8");
			entity.setContentType("application/json; charset=utf-8");
			request.setEntity(entity);

			HttpResponse response = client.execute(request);
			status = response.getStatusLine().getStatusCode();
			EntityUtils.consume(response.getEntity());
		} catch (IOException e) {
			SLKDebug.e("SLKfluentdSender: " + e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}

		SLKDebug.d("SLKfluentdSender status " + status);
		if (status >= 200 && status < 300) {
			result.success();
		} else {
			result.fail();
		}
	}
}
