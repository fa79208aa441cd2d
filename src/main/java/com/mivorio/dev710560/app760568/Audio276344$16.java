/*
 * Callback for one item's metadata fetch: on success it passes the item and fetched info to
 * owner.showTrackInfo, and on error it stores html in owner.lastBadHtml for codes -1 and -3,
 * ignoring other codes.
 */
package com.mivorio.dev710560.app760568;

final class Audio276344$16 implements MetadataFetchTask.LoadCallback {
	final Audio276344 owner;
	final AudioItem item;
	
	Audio276344$16(final Audio276344 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);			
	}

	@Override
	public final void onError(final String html, int error) {
		// keep the received html for the error codes that carry it
		switch (error) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
