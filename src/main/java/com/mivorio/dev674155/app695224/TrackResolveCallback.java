/*
 * Passes a resolved ShoutcastInfo on to the activity together with its item. For a resolve error,
 * it stores the message on the activity only for the two listed codes and ignores every other
 * code.
 */
package com.mivorio.dev674155.app695224;

final class TrackResolveCallback implements ExpansionCallbacks.Callback {
	
	private final Audio217102 activity;
	private final AudioItem item;
	
	TrackResolveCallback(final Audio217102 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(final ShoutcastInfo sci) {
		Audio217102.access$3100(activity, item, sci);
	}

	@Override
	public final void onResolveError(final String res, int errc) {
		// Only these two error codes keep the error message
		switch (errc) {
		case -3:
		case -1:
			activity.resolveErrorMessage = res;
			break;
		default:
			break;
		} 
	}

}
