/*
 * Callback run when track info arrives for one item: it closes dialog 3 and the report dialog,
 * fills the activity's track-info fields, builds the dialog and shows dialog 2. Title and
 * description always come from the item, while artist, album and year come from the received info.
 */
package com.mivorio.dev710560.app760568;

final class Audio276347$17 implements TrackInfoListener {
	final Audio276347 audio;
	final AudioItem item;
	Audio276347$17(final Audio276347 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideReportDialog();
		audio.trackInfoTitle = item.title;
		// Null info still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.createTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.resetMetaDataInfo();
		audio.showDialog(2);
	}
}
