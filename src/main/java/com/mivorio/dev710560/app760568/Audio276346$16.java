/*
 * Callback for loading one item's track info: on success it passes the item and the info to the
 * owner's showTrackInfo; failure codes -3 and -1 store the failure string in lastBadHtml, and any
 * other code is ignored.
 */
package com.mivorio.dev710560.app760568;

final class Audio276346$16 implements TrackInfoLoader.LoadCallback
{
    final Audio276346 outer;
    final AudioItem item;

    Audio276346$16(final Audio276346 audio, final AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo)
    {
        outer.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onFailed(String s, int i)
    {
        switch (i)
        {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;
        }
    }
}
