/*
 * Stand-in for the ads library, which no package registry serves: only the members that the app
 * calls. It never has an ad.
 */
package com.google.ads;

/** What an ad view tells of its ad. */
public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
