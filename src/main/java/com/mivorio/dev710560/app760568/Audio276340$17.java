/*
 * Fills the owner's track-info fields for one item from fetched TrackDetails, closes dialog 3 and
 * shows dialog 2. Title and description always come from the item, and only artist, album and year
 * come from the details.
 */
package com.mivorio.dev710560.app760568;

final class Audio276340$17 implements MetadataListener {
  final Audio276340 owner;
  
  final AudioItem item;
  
  Audio276340$17(Audio276340 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackDetails details) {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    if (details != null) {
      this.owner.trackInfoArtist = details.artist;
      this.owner.trackInfoAlbum = details.album;
      this.owner.trackInfoYear = details.year;
    } else {
      // With no details, the three fields are set to empty strings rather than left null, so the
      // views show blanks.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    } 
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The views are refreshed only after every field is set, and showingTrackInfo is set before
    // dialog 2 opens.
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.hideRefreshAction();
    this.owner.showDialog(2);
  }
}
