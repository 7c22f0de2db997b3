package com.vellalia.animalsounds;

/**
 * Fallback when no track info is available: it shows the same dialog as the info callback, with
 * every tag field empty but the item title and description kept.
 */
final class Audioplayer_1600118298_9f2191cc9d$18 implements Runnable {
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	Audioplayer_1600118298_9f2191cc9d$18(AudioplayerActivity audioplayer_1600118298_9f2191cc9d, AudioItem audioitem) {
		this.this$0 = audioplayer_1600118298_9f2191cc9d;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		AudioplayerActivity.clearTrackInfo(this.this$0);
		// Called here before the info fields are filled; the info callback calls it after them.
		AudioplayerActivity.removeInfoDialog(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$item.description;
		AudioplayerActivity.updateInfoText(this.this$0);
		this.this$0.showTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
