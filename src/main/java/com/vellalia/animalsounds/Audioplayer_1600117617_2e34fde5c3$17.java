/*
 * Callback that takes the fetched track info and fills the activity's info fields from it and from
 * the item, refreshes the info text, and then shows dialog 2 with showTrackInfo set.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600117617_2e34fde5c3$17 implements InfoCallback {
	final AudioplayerActivity owner;
	final AudioItem item;

	Audioplayer_1600117617_2e34fde5c3$17(AudioplayerActivity activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		AudioplayerActivity.clearTrackInfo(this.owner);
		this.owner.infoTitle = this.item.title;
		// A null TrackInfo still opens the info view, with artist, album and genre left empty. The
		// title and description always come from the item, whatever the callback returns.
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoGenre = trackInfo.genre;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		AudioplayerActivity.updateInfoText(this.owner);
		this.owner.showTrackInfo = true;
		AudioplayerActivity.removeInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
