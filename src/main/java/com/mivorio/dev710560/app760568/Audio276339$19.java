/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev710560.app760568;

import android.widget.Toast;

final class Audio276339$19 implements Runnable {
	
	final Audio276339 this$0;
	
	Audio276339$19(Audio276339 audio276339) {
		this$0 = audio276339;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
