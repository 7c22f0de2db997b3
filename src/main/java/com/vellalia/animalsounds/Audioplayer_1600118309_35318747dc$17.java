package com.vellalia.animalsounds;

final class Audioplayer_1600118309_35318747dc$17 implements InfoCallback {
    final Audioplayer_1600118309_35318747dc activity;
    final AudioItem item;

    Audioplayer_1600118309_35318747dc$17(final Audioplayer_1600118309_35318747dc activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // year blank rather than null.
        this.activity.removeDialog(3);
        Audioplayer_1600118309_35318747dc.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1600118309_35318747dc.access$5100(this.activity);
        // Set before showDialog(2) so dialog creation sees track info as showing.
        this.activity.showingTrackInfo = true;
        Audioplayer_1600118309_35318747dc.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
