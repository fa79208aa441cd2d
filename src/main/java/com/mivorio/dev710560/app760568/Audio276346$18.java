/*
 * Fallback that shows the track-info dialog for one item with only its title and description,
 * blanking artist, album, year and shoutcast. Unlike the metadata callback, it calls
 * prepareTrackInfo before the fields are filled and the views refreshed.
 */
package com.mivorio.dev710560.app760568;

final class Audio276346$18 implements Runnable
{
    final Audio276346 outer;
    final AudioItem item;

    Audio276346$18(final Audio276346 audio, final AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio276346.resetTrackInfo(outer);
        Audio276346.prepareTrackInfo(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio276346.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
