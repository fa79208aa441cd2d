/*
 * Handles the result of a metadata fetch for one AudioItem: on success it passes the track info to
 * the owner's showTrackInfo, and for error codes -1 and -3 it keeps the returned html in
 * owner.lastBadHtml. Any other error code is ignored.
 */
package com.mivorio.dev710560.app760568;

final class Audio276340$16 implements MetadataFetchTask.LoadCallback {
  final Audio276340 owner;
  
  final AudioItem item;
  
  Audio276340$16(Audio276340 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackInfo trackInfo) {
    owner.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onError(String html, int error) {
    switch (error) {
      case -1:
      case -3:
        owner.lastBadHtml = html;
    }
  }
}
