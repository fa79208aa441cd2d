/*
 * Lookup listener for one audio item: on success it shows that item's track info, and for error
 * codes -3 and -1 it keeps the returned HTML on the activity; any other code is ignored.
 */
package com.mivorio.dev710560.app760568;

final class Audio276347$16 implements TrackLookup.TrackLookupListener {
	final Audio276347 audio;
	final AudioItem item;

	Audio276347$16(final Audio276347 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLookupSuccess(TrackLookupResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onLookupError(String badhtml, int httpStatus) {
		switch (httpStatus) {
		case -3:
		case -1:
			audio.lastBadHtml = badhtml;
		default:
			break;
		}
	}
}
