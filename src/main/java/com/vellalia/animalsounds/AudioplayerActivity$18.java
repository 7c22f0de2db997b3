package com.vellalia.animalsounds;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity src, AudioItem audioItem) {
        this.player = src;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same outcome as the track-info callback, but every field except title and path is empty.
        // Here removeInfoDialog runs before the fields are set.
        this.player.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(this.player);
        AudioplayerActivity.removeInfoDialog(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoPath = this.item.path;
        AudioplayerActivity.updateInfoText(this.player);
        this.player.showTrackInfo = true;
        this.player.showDialog(2);
    }
}
