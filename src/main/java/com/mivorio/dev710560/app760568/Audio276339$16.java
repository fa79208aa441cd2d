/*
 * Callback for one AudioItem's TrackInfoLoader load: success hands the item and its TrackInfo to
 * the owning Audio276339, and failure codes -3 and -1 keep the text in lastBadHtml.
 */
package com.mivorio.dev710560.app760568;

final class Audio276339$16 implements TrackInfoLoader.LoadCallback {
	
	final Audio276339 this$0;
	final AudioItem item;
	
	Audio276339$16(Audio276339 audio276339, AudioItem audioItem) {
		this$0 = audio276339;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		Audio276339.access$3100(this$0, item, trackInfo);
	}
	
	@Override
	public final void onLoadFailed(String s, int i) {
		switch (i) {
			case -3:
			case -1:
				this$0.lastBadHtml = s;
				break;
			default:
				break;
		}
	}
}
