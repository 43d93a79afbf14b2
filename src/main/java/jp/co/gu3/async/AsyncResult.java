package jp.co.gu3.async;

/**
 * Outcome of an asynchronous send.
 */
public interface AsyncResult {
	void success();

	void fail();
}
