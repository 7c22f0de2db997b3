package com.vellalia.animalsounds;

/**
 * Listener for the download of an audio item. Results are passed on to the
 * player; messages with the codes -3 and -1 are kept by the player.
 */
final class AudioplayerActivity$16 implements DownloadManager.ResultListener {
   final AudioplayerActivity player;
   final AudioItem item;

   AudioplayerActivity$16(AudioplayerActivity src, AudioItem audioItem) {
      this.player = src;
      this.item = audioItem;
   }

   @Override
   public final void onResult(TrackDetails details) {
      // Passes the item captured at construction along with the result.
      AudioplayerActivity.showTrackSaved(this.player, this.item, details);
   }

   @Override
   public final void onStatus(String sResult, int rCode) {
      // Only codes -3 and -1 update lastErrorMessage. Every other status message is dropped.
      if(rCode == DownloadManager.STATUS_NOT_STARTED || rCode == DownloadManager.STATUS_ERROR) {
         this.player.lastErrorMessage = sResult;
      }

   }
}
