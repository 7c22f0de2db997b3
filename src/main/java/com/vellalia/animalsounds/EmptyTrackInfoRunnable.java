package com.vellalia.animalsounds;

/**
 * Same as TrackInfoCallback with null details, except that removeInfoDialog runs before the fields are
 * set rather than after.
 */
final class EmptyTrackInfoRunnable implements Runnable {

    EmptyTrackInfoRunnable(final AudioplayerActivity ui, final AudioItem item) {
        this.ui = ui;
        this.item = item;
    }

    @Override
    public void run() {
        ui.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(ui);
        AudioplayerActivity.removeInfoDialog(ui);
        ui.infoTitle = item.title;
        ui.infoArtist = "";
        ui.infoAlbum = "";
        ui.infoGenre = "";
        ui.infoComment = "";
        ui.infoPath = item.path;
        AudioplayerActivity.updateInfoText(ui);
        ui.showTrackInfo = true;
        ui.showDialog(2);
    }

    private final AudioplayerActivity ui;

    private final AudioItem item;
}
