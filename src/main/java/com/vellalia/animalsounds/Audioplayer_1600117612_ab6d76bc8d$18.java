/*
 * Same display path as the info callback but with no lookup result: only title and description
 * come from the item, and the other fields are emptied. The info dialog is removed here before the
 * text update, not after.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600117612_ab6d76bc8d$18 implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1600117612_ab6d76bc8d$18(AudioplayerActivity outer, 
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		AudioplayerActivity.clearTrackInfo(outer);
		AudioplayerActivity.removeInfoDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		AudioplayerActivity.updateInfoText(outer);
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}
}
