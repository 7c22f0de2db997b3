/*
 * Called with the track info for one item: it closes dialog 3, fills the activity's info fields,
 * refreshes the info text and opens dialog 2.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600117483_82c236db9e$17
	implements InfoCallback 
{
	final AudioplayerActivity audioplayer;
	final AudioItem item;

	Audioplayer_1600117483_82c236db9e$17(AudioplayerActivity audioplayer, AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}


	@Override
	public final void onInfo(TrackInfo info)
	{
		this.audioplayer.removeDialog(3);
		AudioplayerActivity.clearTrackInfo(this.audioplayer);
		this.audioplayer.infoTitle = this.item.title;
		// When no info is available, artist, album and genre are blanked. Title and description
		// always come from the item, and the comment is always cleared.
		if (info != null)
		{
			this.audioplayer.infoArtist = info.artist;
			this.audioplayer.infoAlbum = info.album;
			this.audioplayer.infoGenre = info.genre;
		}
		else
		{
			this.audioplayer.infoArtist = "";
			this.audioplayer.infoAlbum = "";
			this.audioplayer.infoGenre = "";
		}
		this.audioplayer.infoComment = "";
		this.audioplayer.infoDescription = this.item.description;
		AudioplayerActivity.updateInfoText(this.audioplayer);
		this.audioplayer.showTrackInfo = true;
		// The old info dialog is removed before showDialog(2), so the dialog is built again from
		// the fields just set.
		AudioplayerActivity.removeInfoDialog(this.audioplayer);
		this.audioplayer.showDialog(2);
	}
}
