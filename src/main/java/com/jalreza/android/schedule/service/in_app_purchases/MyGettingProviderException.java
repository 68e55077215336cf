/*
 * A checked exception that pairs an error message with an underlying exception, which
 * getHiddenException returns as given.
 */
package com.jalreza.android.schedule.service.in_app_purchases;

public class MyGettingProviderException extends Exception {

	private Exception hiddenException_;

	public MyGettingProviderException(String strError, Exception excp) {
		super(strError);
		hiddenException_ = excp;
	}

	public Exception getHiddenException() {
		return hiddenException_;
	}
}
