package com.vellalia.animalsounds;

/**
 * Same flow as the info callback, but with no track details. Text fields are always empty.
 */
final class AudioPlayerTrackUpdater implements Runnable {
	final Audioplayer_1600117576_c9c1139519 activity;
	final AudioItem item;
	
	AudioPlayerTrackUpdater(final Audioplayer_1600117576_c9c1139519 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1600117576_c9c1139519.clearTrackInfo(activity);
		// Refreshes before the new item fields are set, so the display shows the cleared state.
		Audioplayer_1600117576_c9c1139519.refreshDisplay(activity);

		activity.itemName = item.name;
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackDescription = "";
		activity.trackType = "";
		activity.itemType = item.type;
		Audioplayer_1600117576_c9c1139519.updateViews(activity);
		activity.trackInfoLoaded = true;
		activity.showDialog(2);
	}
}
