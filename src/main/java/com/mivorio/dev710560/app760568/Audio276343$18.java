/*
 * A Runnable that shows the item's track info without lookup data. It closes dialog 3, keeps the
 * item's title and description, blanks artist, album, year and Shoutcast, refreshes the views and
 * shows dialog 2.
 */
package com.mivorio.dev710560.app760568;

final class Audio276343$18
	implements Runnable
{					
	final Audio276343 audio;
	final AudioItem item;

	Audio276343$18(Audio276343 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		audio.resetTrackInfo();
		audio.dismissTrackInfoLoading();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.refreshTrackInfoViews();
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
