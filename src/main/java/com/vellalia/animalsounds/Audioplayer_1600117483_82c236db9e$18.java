package com.vellalia.animalsounds;

final class Audioplayer_1600117483_82c236db9e$18
	implements java.lang.Runnable
{
	final AudioplayerActivity audioplayer;
	final AudioItem item;

	Audioplayer_1600117483_82c236db9e$18(AudioplayerActivity audioplayer, AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}


	/**
	 * Shows dialog 2 with the same fields as onInfo(null): blank artist, album, genre and comment,
	 * plus title and description from the item. Unlike there, removeInfoDialog runs before the fields
	 * are set.
	 */
	@Override
	public final void run()
	{
		this.audioplayer.removeDialog(3);
		AudioplayerActivity.clearTrackInfo(this.audioplayer);
		AudioplayerActivity.removeInfoDialog(this.audioplayer);
		this.audioplayer.infoTitle = this.item.title;
		this.audioplayer.infoArtist = "";
		this.audioplayer.infoAlbum = "";
		this.audioplayer.infoGenre = "";
		this.audioplayer.infoComment = "";
		this.audioplayer.infoDescription = this.item.description;
		AudioplayerActivity.updateInfoText(this.audioplayer);
		this.audioplayer.showTrackInfo = true;
		this.audioplayer.showDialog(2);
	}
}
