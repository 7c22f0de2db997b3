/*
 * A Runnable that closes dialog 3 and the old info dialog, fills the activity's info fields from
 * the AudioItem, refreshes the info text, then shows dialog 2.
 */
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
        AudioplayerActivity.clearTrackInfo(outer);
        AudioplayerActivity.removeInfoDialog(outer);
        outer.infoTitle = item.title;
        // The item supplies only a title and description, so the other fields are blanked rather
        // than keeping values from a previous track.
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
