/*
 * Fills the activity's info fields for the captured item when track info arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item, and artist, album
 * and genre from the result.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600118298_9f2191cc9d$17 implements InfoCallback {
	final AudioplayerActivity player;
	final AudioItem item;

	Audioplayer_1600118298_9f2191cc9d$17(AudioplayerActivity audioplayer_1600118298_9f2191cc9d, AudioItem audioitem) {
		this.player = audioplayer_1600118298_9f2191cc9d;
		this.item = audioitem;
	}

	@Override
	public final void onInfo(TrackInfo aInfo) {
		this.player.removeDialog(3);
		AudioplayerActivity.clearTrackInfo(this.player);
		this.player.infoTitle = this.item.title;
		if (aInfo != null) {
			this.player.infoArtist = aInfo.artist;
			this.player.infoAlbum = aInfo.album;
			this.player.infoGenre = aInfo.genre;
		} else {
			// A null result leaves artist, album and genre as empty strings.
			this.player.infoArtist = "";
			this.player.infoAlbum = "";
			this.player.infoGenre = "";
		}
		this.player.infoComment = "";
		this.player.infoDescription = this.item.description;
		AudioplayerActivity.updateInfoText(this.player);
		this.player.showTrackInfo = true;
		AudioplayerActivity.removeInfoDialog(this.player);
		this.player.showDialog(2);
	}
}
