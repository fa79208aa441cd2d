/*
 * Removes dialog 3 and tells the user in a long toast that track info could not be retrieved.
 */
package com.mivorio.dev710560.app760568;

import android.widget.Toast;

final class Audio276344$19 implements Runnable {
	final Audio276344 owner;
	
	Audio276344$19(final Audio276344 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
