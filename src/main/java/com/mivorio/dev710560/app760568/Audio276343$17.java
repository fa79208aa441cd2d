/*
 * When track info arrives, closes dialog 3 and fills the activity's track-info fields. The title
 * and description come from the item, and artist, album and year come from info, or are blank when
 * info is null.
 */
package com.mivorio.dev710560.app760568;

final class Audio276343$17
	implements TrackInfoListener
{					
	final Audio276343 audio;
	final AudioItem item;

	Audio276343$17(Audio276343 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		
		audio.resetTrackInfo();
		
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		
		// Set before dialog 2 is shown.
		audio.showingTrackInfo = true;
		
		audio.dismissTrackInfoLoading();
		
		audio.showDialog(2);
	}
}
