/*
 * Shows an item's track info with only its title and description, blanking the other fields, by
 * the same dialog steps as a metadata result, except that prepareTrackInfo runs before the fields
 * are set.
 */
package com.mivorio.dev710560.app760568;

final class Audio276344$18 implements Runnable {
	final Audio276344 owner;
	final AudioItem item;
	
	Audio276344$18(final Audio276344 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateDisplayedInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
