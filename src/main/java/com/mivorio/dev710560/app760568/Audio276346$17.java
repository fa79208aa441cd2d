/*
 * Metadata callback for one item: it removes dialog 3, rebuilds the owner's track-info fields and
 * shows dialog 2. Title and description come from the item; artist, album and year come from the
 * details, or are blank when details is null; the shoutcast field is cleared.
 */
package com.mivorio.dev710560.app760568;

final class Audio276346$17 implements MetadataListener
{
    final Audio276346 outer;
    final AudioItem item;

    Audio276346$17(Audio276346 audio276346, AudioItem audioItem)
    {
        this.outer = audio276346;
        this.item = audioItem;
    }


    @Override
    public final void onMetadataLoaded(final TrackDetails details)
    {
        outer.removeDialog(3);
        
        Audio276346.resetTrackInfo(outer);

        outer.trackInfoTitle = item.title;

        if (details != null)
        {
            outer.trackInfoArtist = details.artist;
            outer.trackInfoAlbum = details.album;
            outer.trackInfoYear = details.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // All fields are set before the views are refreshed, so the refresh shows the new values.
        Audio276346.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio276346.prepareTrackInfo(outer);
        outer.showDialog(2);
    }

}
