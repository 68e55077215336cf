package com.samsungapps.plasma;

/**
 * Stand-in for Samsung Apps in-app purchase v1 "Plasma" (a billing service, not served): an item
 * of the store's item group. The app only passes it around.
 */
public class ItemInformation {
}
