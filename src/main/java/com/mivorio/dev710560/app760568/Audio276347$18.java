/*
 * Fallback that shows the item's own title and description in the track-info dialog, with artist,
 * album, year and shoutcast blank. Unlike the info callback, it resets metadata before setting the
 * fields.
 */
package com.mivorio.dev710560.app760568;

final class Audio276347$18 implements Runnable {
	final Audio276347 audio;
	final AudioItem item;
	Audio276347$18(final Audio276347 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideReportDialog();
		audio.resetMetaDataInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.createTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
