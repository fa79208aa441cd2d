/*
 * A Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev710560.app760568;

import android.widget.Toast;

final class Audio276343$19
	implements Runnable
{					
	final Audio276343 audio;

	Audio276343$19(Audio276343 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
