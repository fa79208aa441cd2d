/*
 * When metadata for one AudioItem arrives, closes dialog 3 and fills the owner's trackInfo fields
 * from the item and the TrackDetails, using empty artist, album and year when details are null. It
 * then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev710560.app760568;

final class Audio276339$17 implements MetadataListener {
	
	final Audio276339 this$0;
	final AudioItem item;
	
	Audio276339$17(Audio276339 audio276339, AudioItem audioItem) {
		this$0 = audio276339;
		item = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackDetails info) {
		this$0.removeDialog(3);
		Audio276339.access$5100(this$0);
		this$0.trackInfoTitle = item.title;
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio276339.access$4900(this$0);
		this$0.showingTrackInfo = true;
		Audio276339.access$5300(this$0);
		this$0.showDialog(2);
	}
}
