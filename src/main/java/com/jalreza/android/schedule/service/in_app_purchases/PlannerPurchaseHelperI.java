/*
 * A one-method contract for starting a purchase, which PlannerPurchaseHelperGoogle implements.
 */
package com.jalreza.android.schedule.service.in_app_purchases;

public interface PlannerPurchaseHelperI {
	public void startBuyContent();
}
