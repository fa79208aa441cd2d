/*
 * Runnable that closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying
 * the track info could not be fetched.
 */
package com.mivorio.dev710560.app760568;

import android.widget.Toast;

final class Audio276345$19 implements Runnable {
    final Audio276345 this$0;

    Audio276345$19(Audio276345 audio)
    {
        super();
        this.this$0 = audio;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
