/*
 * When the tags have been read, it removes dialog 3 and resets the track info. It then fills the
 * track info from the item and the tags, refreshes the text, and shows dialog 2.
 */
package com.mivorio.dev710560.app760568;

final class Audio276332$17 implements TagsListener {

	Audio276332$17(Audio276332 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTagsRead(TrackTags tags) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// Null tags leave artist, album and year as empty strings, so the dialog still shows title
		// and description.
		if (tags != null)
		{
			audio.trackInfoArtist = tags.artist;
			audio.trackInfoAlbum = tags.album;
			audio.trackInfoYear = tags.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoText();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoState();
		audio.showDialog(2);
	}

	final Audio276332 audio;
	final AudioItem item;
}
