/*
 * Declares a single boolean test of whether an account, paired with a list, is active.
 */
package com.velratra.android.twitter;

public interface AccountSelectionInterface {
	boolean is_active(TwitterAccount account,TwitterApiWrapper.TwitterList list);
}
