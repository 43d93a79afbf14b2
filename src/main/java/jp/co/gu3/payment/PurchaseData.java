package jp.co.gu3.payment;

/**
 * A purchase handed to native code. data is the store's purchase JSON, Base64 encoded.
 */
public class PurchaseData
{
    public String orderId;
    public String productId;
    public String signature;
    public String data;
}
