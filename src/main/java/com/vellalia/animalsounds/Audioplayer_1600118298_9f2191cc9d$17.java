package com.vellalia.animalsounds;

final class Audioplayer_1600118298_9f2191cc9d$17 implements InfoCallback {
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	Audioplayer_1600118298_9f2191cc9d$17(AudioplayerActivity audioplayer_1600118298_9f2191cc9d, AudioItem audioitem) {
		this.this$0 = audioplayer_1600118298_9f2191cc9d;
		this.val$item = audioitem;
	}

	@Override
	public final void onInfo(TrackInfo aInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
		this.this$0.removeDialog(3);
		AudioplayerActivity.clearTrackInfo(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		// A null result still opens the dialog, with artist, album and genre empty.
		if (aInfo != null) {
			this.this$0.infoArtist = aInfo.artist;
			this.this$0.infoAlbum = aInfo.album;
			this.this$0.infoGenre = aInfo.genre;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$item.description;
		AudioplayerActivity.updateInfoText(this.this$0);
		// All info fields are filled before showDialog, so the dialog reads the new values.
		this.this$0.showTrackInfo = true;
		AudioplayerActivity.removeInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
