/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev710560.app760568;

import android.widget.Toast;

final class Audio276347$19 implements Runnable {
	final Audio276347 audio;
	
	Audio276347$19(final Audio276347 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
