/*
 * Holds the server's reply to an order request; order_id is carried into the billing flow and the
 * purchase notice.
 */
package com.dropbox.mfsdk.entry;

public class GPOrder {
    public String order_id;
}
