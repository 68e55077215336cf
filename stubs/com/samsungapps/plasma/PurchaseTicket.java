package com.samsungapps.plasma;

/**
 * Stand-in for Samsung Apps in-app purchase v1 "Plasma" (a billing service, not served): the
 * ticket of a purchase that has begun. The app only passes it around.
 */
public class PurchaseTicket {
}
