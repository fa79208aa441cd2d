/*
 * Runnable that rebuilds the owner activity's track info from the item alone and then shows dialog
 * 2. Title and description come from the item; artist, album, year and shoutcast are set blank.
 */
package com.mivorio.dev710560.app760568;

final class ShowTrackInfoTask implements Runnable
{

	final Audio276341 activity;
	final AudioItem item;

	ShowTrackInfoTask(Audio276341 owner, AudioItem track)
	{
		activity = owner;
		item = track;
	}
	
	@Override
	public final void run ()
	{
		// Dialog 3 and the old track info are cleared before any new value is written.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.removeTrackInfoDialog();

		activity.trackInfoTitle = item.title;

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.trackInfoChanged = true;
		
		activity.showDialog(2);
	}

}
