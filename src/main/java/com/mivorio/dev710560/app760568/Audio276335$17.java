/*
 * Metadata callback that closes the fetching dialog, fills the owner's info fields from the track
 * and any fetched details, and opens the track info dialog.
 */
package com.mivorio.dev710560.app760568;

/**
 * Receives the track details and shows the track info dialog.
 */
final class Audio276335$17 implements com.mivorio.dev710560.app760568.MetadataListener {
	final Audio276335 owner;
	final com.mivorio.dev710560.app760568.AudioItem track;
	
	Audio276335$17(Audio276335 owner, com.mivorio.dev710560.app760568.AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onTrackDetails(com.mivorio.dev710560.app760568.TrackDetails trackDetails) {
    	owner.removeDialog(3); // fetching info dialog
    	owner.restoreOptionsDialog();

		owner.infoTitle = track.title;
		// Null details leave artist, album and year empty, and the shoutcast field is cleared in
		// both cases.
		if (trackDetails != null) {
			owner.infoArtist = trackDetails.artist;
			owner.infoAlbum = trackDetails.album;
			owner.infoYear = trackDetails.year;
		}
		else {
        	owner.infoArtist = "";
        	owner.infoAlbum = "";
        	owner.infoYear = "";
		}
    	owner.infoShoutcast = "";
    	owner.infoDescription = track.description;
    	owner.getTrackFileSize();
    	owner.showingTrackInfo = true;
    	owner.generateTrackInfoHtml();
		owner.showDialog(2); // track info dialog
	}
}
