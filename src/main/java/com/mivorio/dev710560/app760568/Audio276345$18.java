/*
 * Runnable that shows the track-info dialog for the captured item with only its title and
 * description, leaving artist, album, year and shoutcast empty.
 */
package com.mivorio.dev710560.app760568;

final class Audio276345$18 implements Runnable {
    final Audio276345 this$0;
    final AudioItem val$item;

    Audio276345$18(Audio276345 audio, AudioItem item)
    {
        super();
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        // Unlike the TrackInfoListener path, the list is refreshed before the fields and
        // showingTrackInfo are set.
        this.this$0.refreshList();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
