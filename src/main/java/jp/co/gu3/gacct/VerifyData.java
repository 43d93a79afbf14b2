package jp.co.gu3.gacct;

/**
 * A verified purchase, handed to native code.
 */
public class VerifyData {
    public String productId;
    public String orderId;
}
