/*
 * Fills the info dialog for an item that has no metadata: dialog 3 is closed, artist, album, genre
 * and comment are blanked, title and description come from the item, and then showTrackInfo is set
 * and dialog 2 is shown.
 */
package com.vellalia.animalsounds;

final class TrackInfoRunnable2 implements Runnable
{
	        TrackInfoRunnable2(AudioplayerActivity outer, AudioItem item) {
                this.outer = outer;
                this.item = item;
            }

            private final AudioplayerActivity outer;
            private final AudioItem item;
            
            @Override
            public final void run() {
                outer.removeDialog(3);
                AudioplayerActivity.clearTrackInfo(outer);
                // Here removeInfoDialog runs before the fields are set; the fields are still
                // written before updateInfoText and showDialog(2).
                AudioplayerActivity.removeInfoDialog(outer);
                outer.infoTitle = item.title;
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
