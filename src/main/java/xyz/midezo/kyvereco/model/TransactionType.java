/*
 * Transaction kinds; history lists SENT under the sender, the rest under the receiver.
 */
package xyz.midezo.kyvereco.model;

public enum TransactionType {
    SENT,
    RECEIVED,
    ADMIN_RECEIVED,
    ADMIN_DEDUCTED
}
