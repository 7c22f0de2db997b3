/*
 * Resets the activity's track info to the item's title and type, with blank genre, artist, album
 * and comment, then refreshes the text and opens dialog 2. Unlike the info callback, it removes
 * the info dialog before refreshing.
 */
package com.vellalia.animalsounds;

final class AudioPlayerTrackUpdater implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem item;
	
	AudioPlayerTrackUpdater(final AudioplayerActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		AudioplayerActivity.clearTrackInfo(activity);
		AudioplayerActivity.removeInfoDialog(activity);

		activity.infoTitle = item.title;
		activity.infoGenre = "";
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoComment = "";
		activity.itemType = item.type;
		AudioplayerActivity.updateInfoText(activity);
		activity.showTrackInfo = true;
		activity.showDialog(2);
	}
}
