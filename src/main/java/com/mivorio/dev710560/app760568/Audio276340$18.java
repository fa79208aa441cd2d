/*
 * Shows the track-info dialog for one item without fetched metadata. It closes dialog 3 and fills
 * only the title and description from the item. The other fields are set to empty strings before
 * the views are refreshed and dialog 2 is shown.
 */
package com.mivorio.dev710560.app760568;

final class Audio276340$18 implements Runnable {
  final Audio276340 owner;
  
  final AudioItem item;
  
  Audio276340$18(Audio276340 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.hideRefreshAction();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
