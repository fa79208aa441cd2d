/*
 * Listener that fills the activity's track-info fields once metadata arrives, then shows dialog 2.
 * Title and description come from the item, and artist, album and year come from the details.
 */
package com.mivorio.dev710560.app760568;

final class TrackInfoMetadataListener implements MetadataListener
{

	final Audio276341 activity;
	final AudioItem item;

	TrackInfoMetadataListener(Audio276341 owner, AudioItem track)
	{
		activity = owner;
		item = track;
	}
	
	@Override
	public final void onMetadataLoaded (TrackDetails trackDetails)
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		
		activity.trackInfoTitle = item.title;

		if (trackDetails != null)
		{
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
		}
		else
		{
			// With no details, these fields become empty strings rather than null.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.trackInfoChanged = true;
		// The old track-info dialog is removed only after the new fields are in place.
		activity.removeTrackInfoDialog();

		activity.showDialog(2);
	}

}
