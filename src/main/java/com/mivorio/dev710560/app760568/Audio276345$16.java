/*
 * Listener for a track lookup started for one AudioItem: a successful result goes, with that item,
 * to showTrackInfo on this$0, and errors with code -3 or -1 store the returned html in
 * lastBadHtml.
 */
package com.mivorio.dev710560.app760568;

final class Audio276345$16 implements TrackLookup.TrackLookupListener {
   final Audio276345 this$0;
   final AudioItem val$item;

   Audio276345$16(Audio276345 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onLookupError(String html, int code) {
      switch(code) {
      // Both codes share the assignment; any other code is ignored.
      case -3:
      case -1:
         this.this$0.lastBadHtml = html;
      default:
      }
   }

   @Override
   public final void onLookupResult(TrackLookupResult result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }
}
