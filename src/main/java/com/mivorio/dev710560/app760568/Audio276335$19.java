/*
 * Runnable that closes the fetching info dialog and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev710560.app760568;

import android.widget.Toast;

final class Audio276335$19 implements Runnable {
	final Audio276335 owner;
	
	Audio276335$19(Audio276335 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3); // fetching info dialog

    	Toast.makeText(owner, com.mivorio.dev710560.app760568.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
