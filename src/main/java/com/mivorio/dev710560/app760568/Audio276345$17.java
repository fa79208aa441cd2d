/*
 * Callback that fills the track-info fields of this$0 from the loaded TrackInfo and the captured
 * item, then removes dialog 3, hides the refresh action and shows dialog 2.
 */
package com.mivorio.dev710560.app760568;

final class Audio276345$17 implements TrackInfoListener {
    final Audio276345 this$0;
    final AudioItem val$item;

    Audio276345$17(Audio276345 audio, AudioItem item)
    {
        super();
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings so
        // values from an earlier track do not remain.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast is always blanked, and the title and description always come from the item
        // rather than from info.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshList();
        this.this$0.showDialog(2);
    }
}
