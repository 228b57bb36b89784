/*
 * Stand-in for the ads library, which no package registry serves: only the members that the app
 * calls. It never has an ad.
 */
package com.google.ads;

public class AdRequest {
	/** Why no ad came. */
	public enum ErrorCode {
		NO_FILL
	}
}
