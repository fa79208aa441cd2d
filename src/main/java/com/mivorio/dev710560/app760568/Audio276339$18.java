/*
 * Shows track info for one AudioItem using only its title and description: closes dialog 3, clears
 * the artist, album, year and shoutcast fields, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev710560.app760568;

final class Audio276339$18 implements Runnable {
	
	final Audio276339 this$0;
	final AudioItem item;
	
	Audio276339$18(Audio276339 audio276339, AudioItem audioItem) {
		this$0 = audio276339;
		item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio276339.access$5100(this$0);
		Audio276339.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio276339.access$4900(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
