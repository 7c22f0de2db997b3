package com.vellalia.animalsounds;

/**
 * Copies the item and the track info into the activity's detail fields, then shows dialog 2.
 */
final class TrackInfoCallback implements InfoCallback {

    TrackInfoCallback(final AudioplayerActivity ui, final AudioItem item) {
        this.ui = ui;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo details) {
        ui.removeDialog(3);
        AudioplayerActivity.access$5300(ui);
        ui.detailsTitle = item.title;
        // Null details clears artist, album and year to empty strings; the comment is always
        // cleared.
        if (details != null) {
            ui.detailsArtist = details.artist;
            ui.detailsAlbum = details.album;
            ui.detailsYear = details.year;
        } else {
            ui.detailsArtist = "";
            ui.detailsAlbum = "";
            ui.detailsYear = "";
        }
        ui.detailsComment = "";
        ui.detailsPath = item.path;
        AudioplayerActivity.access$5100(ui);
        ui.detailsUpdated = true;
        AudioplayerActivity.access$5500(ui);
        ui.showDialog(2);
    }

    private final AudioplayerActivity ui;

    private final AudioItem item;
}
