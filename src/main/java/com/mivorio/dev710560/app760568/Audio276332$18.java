/*
 * A Runnable that shows dialog 2 with only the item's title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.mivorio.dev710560.app760568;

final class Audio276332$18 implements Runnable {

	Audio276332$18(Audio276332 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Unlike the tags listener, this calls updateTrackInfoState before the fields are filled
		// and before showingTrackInfo is set.
		audio.updateTrackInfoState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio276332 audio;
	final AudioItem item;
}
