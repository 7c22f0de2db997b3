/*
 * Runnable that opens the info view for an item using only its title and description, with artist,
 * album, genre and comment blanked.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600117617_2e34fde5c3$18 implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1600117617_2e34fde5c3$18(AudioplayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(this.owner);
        // Here the info dialog is removed before the fields are set, while the callback path
        // removes it after updateInfoText.
        AudioplayerActivity.removeInfoDialog(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        // This runs only after every field is assigned, so the refreshed text shows the blanked
        // values.
        AudioplayerActivity.updateInfoText(this.owner);
        this.owner.showTrackInfo = true;
        this.owner.showDialog(2);
    }
}
