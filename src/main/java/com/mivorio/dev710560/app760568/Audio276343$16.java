/*
 * A lookup listener bound to one Audio276343 and AudioItem. A completed lookup goes to
 * showTrackInfo with the item, while error codes -1 and -3 keep their HTML in lastBadHtml and
 * other errors are ignored.
 */
package com.mivorio.dev710560.app760568;

final class Audio276343$16
	implements TrackLookup.TrackLookupListener
{					
	final Audio276343 audio;
	final AudioItem item;

	Audio276343$16(Audio276343 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLookupComplete(TrackLookupResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onLookupError(String html, int code)
	{						
		//keep the message of errors -1 and -3
		switch (code)
		{
			case -1:
			case -3:
				audio.lastBadHtml = html;
		}
	}
}
