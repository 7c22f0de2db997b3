package com.vellalia.animalsounds;

final class TrackInfoRunnable implements Runnable {


    final AudioplayerActivity outer;

    final AudioItem item;


    TrackInfoRunnable(AudioplayerActivity activity,
                             AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        AudioplayerActivity.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.access$5100(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
