package com.mivorio.dev710560.app760568;

/**
 * This class handles the callback from the fetch info task.
 */
final class Audio276335$16 implements com.mivorio.dev710560.app760568.MetadataFetchTask.LoadCallback {
	final Audio276335 owner;
	final com.mivorio.dev710560.app760568.AudioItem track;
	
	Audio276335$16(Audio276335 owner, com.mivorio.dev710560.app760568.AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onLoaded(com.mivorio.dev710560.app760568.TrackInfo trackInfo) {
		// Some metadata was loaded, show it.
		this.owner.showTrackInfo(track, trackInfo);
	}

	@Override
	public final void onMessage(final String message, int statusCode) {
		// Only codes -3 and -1 keep their message as the owner's track info HTML. Every other code
		// is ignored.
		switch (statusCode) {
		// Keep the message text for these status codes
		case -3:
		case -1:
			owner.lastTrackInfoHtml = message;
			break;

		default:
			break;
		}
	}
}
