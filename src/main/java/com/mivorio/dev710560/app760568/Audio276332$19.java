/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast on the
 * audio activity.
 */
package com.mivorio.dev710560.app760568;

import android.widget.Toast;

final class Audio276332$19 implements Runnable {

	Audio276332$19(Audio276332 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio276332 audio;
}
