/*
 * Kinds of billing result sent to native code, which receives each constant's ordinal, so adding
 * or reordering constants changes the numbers it sees.
 */
package jp.co.gu3.payment;

public enum DelegateType
{
    SETUP_SUCCEEDED,
    SETUP_FAILED,
    PURCHASE_SUCCEEDED,
    PURCHASE_FAILED,
    PURCHASE_CANCELED,
    PURCHASE_ALREADY_OWNED,
    PURCHASE_DEFERRED,
    PURCHASE_FINISHED,
    PURCHASE_CREDIT_LIMIT,
    UPDATE_PRODUCT_DETAILS,
    QUERY_INVENTORY_FAILED,
}
