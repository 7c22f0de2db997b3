/*
 * Fills the activity's info fields from the captured item alone, with artist, album, genre and
 * comment empty, then removes dialog 3 and shows dialog 2.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600118298_9f2191cc9d$18 implements Runnable {
	final AudioplayerActivity player;
	final AudioItem item;

	Audioplayer_1600118298_9f2191cc9d$18(AudioplayerActivity audioplayer_1600118298_9f2191cc9d, AudioItem audioitem) {
		this.player = audioplayer_1600118298_9f2191cc9d;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		AudioplayerActivity.clearTrackInfo(this.player);
		AudioplayerActivity.removeInfoDialog(this.player);
		this.player.infoTitle = this.item.title;
		this.player.infoArtist = "";
		this.player.infoAlbum = "";
		this.player.infoGenre = "";
		this.player.infoComment = "";
		this.player.infoDescription = this.item.description;
		// Every field is set before updateInfoText and showTrackInfo run.
		AudioplayerActivity.updateInfoText(this.player);
		this.player.showTrackInfo = true;
		this.player.showDialog(2);
	}
}
