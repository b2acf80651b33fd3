/*
 * A billing response code with its message. Only 0 counts as success, and toString gives text such
 * as "Billing service unavailable (response: 3)".
 */
package com.fenraria.util;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return mMessage + " (response: " + mResponse + ")";
	}
}
