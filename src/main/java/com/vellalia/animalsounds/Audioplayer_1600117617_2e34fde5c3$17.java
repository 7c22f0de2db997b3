package com.vellalia.animalsounds;

/**
 * Fills the owner's track fields for one AudioItem and then shows dialog 2.
 */
final class Audioplayer_1600117617_2e34fde5c3$17 implements InfoCallback {
	final Audioplayer_1600117617_2e34fde5c3 owner;
	final AudioItem item;

	Audioplayer_1600117617_2e34fde5c3$17(Audioplayer_1600117617_2e34fde5c3 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		// removeDialog() drops dialog 3 from the managed set, so a later showDialog(3) builds it
		// afresh.
		this.owner.removeDialog(3);
		Audioplayer_1600117617_2e34fde5c3.access$5300(this.owner);
		this.owner.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackGenre = trackInfo.genre;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackGenre = "";
		}
		this.owner.trackComment = "";
		this.owner.trackDescription = this.item.description;
		Audioplayer_1600117617_2e34fde5c3.access$5100(this.owner);
		this.owner.showTrackInfo = true;
		Audioplayer_1600117617_2e34fde5c3.access$5500(this.owner);
		// The track fields are set before this call, so the dialog is shown with the values for
		// this item.
		this.owner.showDialog(2);
	}
}
