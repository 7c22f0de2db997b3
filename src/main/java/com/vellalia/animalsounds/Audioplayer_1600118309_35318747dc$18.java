/*
 * Shows dialog 2 for one AudioItem without track details. It closes dialog 3, clears the old info
 * and removes the info dialog, then fills title and path from the item and leaves every other
 * field blank. Last, it refreshes the text and sets showTrackInfo before showing the dialog.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600118309_35318747dc$18 implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1600118309_35318747dc$18(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(this.activity);
        AudioplayerActivity.removeInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        AudioplayerActivity.updateInfoText(this.activity);
        this.activity.showTrackInfo = true;
        this.activity.showDialog(2);
    }
}
