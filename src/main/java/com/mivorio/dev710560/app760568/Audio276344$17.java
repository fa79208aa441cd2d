/*
 * When details arrive for an item, removes dialog 3, stops the refresh animation and fills the
 * owner's trackInfo fields from the item and the details, or blanks artist, album and year when
 * details are null.
 */
package com.mivorio.dev710560.app760568;

final class Audio276344$17 implements MetadataListener {
	final Audio276344 owner;
	final AudioItem item;
	
	Audio276344$17(final Audio276344 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackDetails trackDetails) {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		if (trackDetails != null) {
			owner.trackInfoArtist = trackDetails.artist;
			owner.trackInfoAlbum = trackDetails.album;
			owner.trackInfoYear = trackDetails.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast info is always cleared here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateDisplayedInfo();
		owner.showingTrackInfo = true;
		// Called after the fields are set and showingTrackInfo is true, just before dialog 2 is
		// shown.
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}
}
