package com.vellalia.animalsounds;

/**
 * Fills the activity's track fields from fetched info, then swaps dialog 3 for dialog 2.
 */
final class AudioPlayerInfoCallback implements InfoCallback {
	final Audioplayer_1600117576_c9c1139519 activity;
	final AudioItem item;
	
	AudioPlayerInfoCallback(final Audioplayer_1600117576_c9c1139519 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		// Cleared before the new values are set, so nothing from the previous track is left.
		Audioplayer_1600117576_c9c1139519.clearTrackInfo(activity);
		activity.itemName = item.name;

		if (info != null) {
			activity.trackTitle = info.title;
			activity.trackArtist = info.artist;
			activity.trackDescription = info.description;
		}
		else {
			activity.trackTitle = "";
			activity.trackArtist = "";
			activity.trackDescription = "";
		}
		activity.trackType = "";
		activity.itemType = item.type;
		Audioplayer_1600117576_c9c1139519.updateViews(activity);
		// Set after updateViews and before refreshDisplay, so the refresh sees the loaded state.
		activity.trackInfoLoaded = true;
		Audioplayer_1600117576_c9c1139519.refreshDisplay(activity);
		activity.showDialog(2);
	}
}
