/*
 * Listener for Audio276332's track-info request. Received info goes to showTrackInfo for the
 * stored item, and failure codes -3 and -1 save the string in lastBadHtml.
 */
package com.mivorio.dev710560.app760568;

final class Audio276332$16 implements TrackInfoRequest.Listener {

	Audio276332$16(Audio276332 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onFailure(String s, int i) {
		switch (i) {
			case -3:
			case -1:
				audio.lastBadHtml = s;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	final Audio276332 audio;
	final AudioItem item;
}
