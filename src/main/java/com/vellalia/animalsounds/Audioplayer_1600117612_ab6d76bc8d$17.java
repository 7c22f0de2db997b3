/*
 * Fills the activity's track info fields from a lookup result and the item, then shows dialog 2
 * after removing dialog 3 and the previous info dialog.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600117612_ab6d76bc8d$17 implements InfoCallback {
	final AudioplayerActivity outer;
	final AudioItem item;
	
	Audioplayer_1600117612_ab6d76bc8d$17(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfo(final TrackInfo info) {
		outer.removeDialog(3);
		AudioplayerActivity.clearTrackInfo(outer);
		outer.infoTitle = item.title;
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		AudioplayerActivity.updateInfoText(outer);
		// showTrackInfo is set only after every info field is filled.
		outer.showTrackInfo = true;
		AudioplayerActivity.removeInfoDialog(outer);
		outer.showDialog(2);
	}
}
