/*
 * Runnable that closes dialog 3 on the owner activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev710560.app760568;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{

	final Audio276341 activity;

	TrackInfoErrorTask(Audio276341 owner)
	{
		activity = owner;
	}

	@Override
	public final void run ()
	{
		activity.removeDialog(3);

		Toast.makeText(activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
