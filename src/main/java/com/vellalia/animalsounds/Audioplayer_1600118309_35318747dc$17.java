/*
 * Fills AudioplayerActivity's track-info fields once track info for one AudioItem arrives, then
 * shows dialog 2. Title and path always come from the item and the comment is always blank, while
 * artist, album and genre come from the TrackInfo when one is given. The fields are all written
 * before updateInfoText runs, so the refreshed text reflects them, and showTrackInfo is set before
 * the dialog is shown.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600118309_35318747dc$17 implements InfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1600118309_35318747dc$17(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // genre blank rather than null.
        this.activity.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        AudioplayerActivity.updateInfoText(this.activity);
        this.activity.showTrackInfo = true;
        AudioplayerActivity.removeInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
