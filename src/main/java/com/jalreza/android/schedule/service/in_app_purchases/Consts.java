package com.jalreza.android.schedule.service.in_app_purchases;

/**
 * Values of Google Play's in-app billing (version 2).
 */
public class Consts {

    /** State of a purchase, in the order of its codes. */
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED
    }

    /** Answer to a billing request, in the order of its codes. */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /** An unknown code counts as RESULT_ERROR. */
        public static ResponseCode valueOf(int code) {
            ResponseCode[] values = values();
            return code >= 0 && code < values.length ? values[code] : RESULT_ERROR;
        }
    }
}
