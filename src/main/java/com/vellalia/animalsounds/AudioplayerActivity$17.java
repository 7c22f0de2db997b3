/*
 * Fills the player's info fields for an item once track info arrives, then shows dialog 2: title
 * and path come from the item, and artist, album and genre come from trackInfo. Dialog 3 and the
 * info dialog are removed first.
 */
package com.vellalia.animalsounds;

final class AudioplayerActivity$17 implements InfoCallback {
   final AudioplayerActivity player;
   final AudioItem item;

   AudioplayerActivity$17(AudioplayerActivity src, AudioItem audioItem) {
      this.player = src;
      this.item = audioItem;
   }

   @Override
   public final void onInfo(TrackInfo trackInfo) {
      this.player.removeDialog(3);
      AudioplayerActivity.clearTrackInfo(this.player);
      this.player.infoTitle = this.item.title;
      if(trackInfo != null) {
         this.player.infoArtist = trackInfo.artist;
         this.player.infoAlbum = trackInfo.album;
         this.player.infoGenre = trackInfo.genre;
      } else {
         this.player.infoArtist = "";
         this.player.infoAlbum = "";
         this.player.infoGenre = "";
      }

      this.player.infoComment = "";
      this.player.infoPath = this.item.path;
      AudioplayerActivity.updateInfoText(this.player);
      this.player.showTrackInfo = true;
      AudioplayerActivity.removeInfoDialog(this.player);
      this.player.showDialog(2);
   }
}
