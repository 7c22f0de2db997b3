/*
 * Fills the activity's info fields for one item from a track's metadata, then replaces progress
 * dialog 3 with dialog 2. The fields are written and updateInfoText is called before showTrackInfo
 * is set and dialog 2 is shown.
 */
package com.vellalia.animalsounds;

final class TrackInfoCallback2 implements InfoCallback {


    final AudioplayerActivity outer;

    final AudioItem item;

    TrackInfoCallback2(AudioplayerActivity activity,
                             AudioItem item) {
        super();
        outer = activity;
        this.item = item;

    }

    @Override
    public final void onInfo(final TrackInfo info) {
        outer.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(outer);
        outer.infoTitle = item.title;
        // A null info blanks artist, album and genre, so values from an earlier track do not
        // remain.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is cleared on every call, because TrackInfo carries no comment.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.updateInfoText(outer);

        outer.showTrackInfo = true;
        AudioplayerActivity.removeInfoDialog(outer);
        outer.showDialog(2);
    }

}
