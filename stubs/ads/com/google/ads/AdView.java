/*
 * Stand-in for the ads library, which no package registry serves: only the members that the app
 * calls. It never has an ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A banner place that stays empty. */
public class AdView extends View {
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Whether an ad has been loaded: never. */
	public boolean isReady() {
		return false;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void destroy() {
		listener = null;
	}
}
