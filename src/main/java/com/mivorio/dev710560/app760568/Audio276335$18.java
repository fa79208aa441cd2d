/*
 * Runnable that shows the track info dialog using only the track's own title and description; it
 * clears artist, album, year and shoutcast, and otherwise takes the same steps as the metadata
 * callback.
 */
package com.mivorio.dev710560.app760568;

final class Audio276335$18 implements Runnable {
	final Audio276335 owner;
	final com.mivorio.dev710560.app760568.AudioItem track;
	
	Audio276335$18 (Audio276335 owner, com.mivorio.dev710560.app760568.AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3); // fetching info dialog
    	owner.restoreOptionsDialog();

		owner.infoTitle = track.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = track.description;
        owner.getTrackFileSize();
        owner.showingTrackInfo = true;
        owner.generateTrackInfoHtml();
        owner.showDialog(2); // track info dialog
	}
}
