/*
 * Callback for an online track-info load. On success, the item and the result go to the activity's
 * track-info dialog. On error, only the loaded page is kept, and only for two codes.
 */
package com.mivorio.dev710560.app760568;

final class TrackInfoLoadCallback implements OnlineTrackInfoLoader.LoadCallback
{

	final Audio276341 activity;
	final AudioItem item;

	TrackInfoLoadCallback (Audio276341 owner, AudioItem used)
	{
		activity = owner;
		item = used;
	}

	@Override
	public final void onTrackInfoLoaded (OnlineTrackInfo trackInfo)
	{
		activity.showTrackInfoDialog(item, trackInfo);
	}

	@Override
	public final void onLoadError (String pageLoaded, int errorCode)
	{
		// Keep the page for the error codes -3 and -1
		switch (errorCode)
		{
			case -3:
			case -1:
			{
				activity.lastBadHtml = pageLoaded;
				break;
			}
			// Other codes leave lastBadHtml unchanged.
			default:
				break;
		}
	}
}
