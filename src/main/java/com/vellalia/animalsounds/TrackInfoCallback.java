/*
 * Fills an AudioplayerActivity's track-info fields from a TrackInfo result for one audio item and
 * shows the info. It removes dialog 3 and clears old info, then takes the title and path from the
 * item and the rest from the details. Last it refreshes the text, removes the info dialog and
 * shows dialog 2.
 */
package com.vellalia.animalsounds;

final class TrackInfoCallback implements InfoCallback {

    TrackInfoCallback(final AudioplayerActivity ui, final AudioItem item) {
        this.ui = ui;
        this.item = item;
    }

    @Override
    public void onInfo(TrackInfo details) {
        ui.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(ui);
        ui.infoTitle = item.title;
        // Null details clears artist, album and genre to empty strings; the comment is always
        // cleared.
        if (details != null) {
            ui.infoArtist = details.artist;
            ui.infoAlbum = details.album;
            ui.infoGenre = details.genre;
        } else {
            ui.infoArtist = "";
            ui.infoAlbum = "";
            ui.infoGenre = "";
        }
        ui.infoComment = "";
        ui.infoPath = item.path;
        AudioplayerActivity.updateInfoText(ui);
        ui.showTrackInfo = true;
        AudioplayerActivity.removeInfoDialog(ui);
        ui.showDialog(2);
    }

    private final AudioplayerActivity ui;

    private final AudioItem item;
}
