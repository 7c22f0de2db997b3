/*
 * Receives track info for one item and copies it into the activity's info fields, using empty
 * strings when info is null. It then refreshes the info text, marks the info as shown, removes the
 * old info dialog and opens dialog 2.
 */
package com.vellalia.animalsounds;

final class AudioPlayerInfoCallback implements InfoCallback {
	final AudioplayerActivity activity;
	final AudioItem item;
	
	AudioPlayerInfoCallback(final AudioplayerActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfo(final TrackInfo info) {
		activity.removeDialog(3);
		AudioplayerActivity.clearTrackInfo(activity);
		// The title always comes from the item, even when info is present.
		activity.infoTitle = item.title;

		if (info != null) {
			activity.infoGenre = info.genre;
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
		}
		else {
			activity.infoGenre = "";
			activity.infoArtist = "";
			activity.infoAlbum = "";
		}
		activity.infoComment = "";
		activity.itemType = item.type;
		AudioplayerActivity.updateInfoText(activity);
		// Set after updateInfoText and before removeInfoDialog, so the refresh sees the loaded state.
		activity.showTrackInfo = true;
		AudioplayerActivity.removeInfoDialog(activity);
		activity.showDialog(2);
	}
}
