package jp.co.gu3.payment;

/**
 * A product's store details handed to native code. price is in currency units.
 */
public class ProductData
{
    public String localizedTitle;
    public String localizedDescription;
    public String localizedPrice;
    public float price;
    public String id;
    public String currency;
}
