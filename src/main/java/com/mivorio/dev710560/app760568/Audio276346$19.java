/*
 * Removes the owner's dialog 3 and shows a toast from the unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app760568;

import android.widget.Toast;

final class Audio276346$19 implements Runnable
{
    final Audio276346 outer;
    Audio276346$19(final Audio276346 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

}
