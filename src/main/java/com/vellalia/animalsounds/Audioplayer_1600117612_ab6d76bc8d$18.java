package com.vellalia.animalsounds;

final class Audioplayer_1600117612_ab6d76bc8d$18 implements Runnable {
	final Audioplayer_1600117612_ab6d76bc8d outer;
	final AudioItem val$item;

	Audioplayer_1600117612_ab6d76bc8d$18(Audioplayer_1600117612_ab6d76bc8d outer, 
			AudioItem item) {
		this.outer = outer;
		val$item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as the null-info case of the TrackInfoCallback, using only the
		// item's title and description.
		outer.removeDialog(3);
		Audioplayer_1600117612_ab6d76bc8d.access$5300(outer);
		Audioplayer_1600117612_ab6d76bc8d.access$5500(outer);
		outer.infoTitle = val$item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = val$item.description;
		Audioplayer_1600117612_ab6d76bc8d.access$5100(outer);
		outer.infoReady = true;
		outer.showDialog(2);
	}
}
