/*
 * Stand-in for the ads library, which no package registry serves: only the members that the app
 * calls. It never has an ad.
 */
package com.google.ads;

/** An ad, as the listener is told of it. */
public interface Ad {
}
