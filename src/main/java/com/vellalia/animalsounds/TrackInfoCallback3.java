/*
 * Takes a track's metadata, copies it into the activity's info fields together with the item's
 * title and description, refreshes the info text and brings up the info dialog. When
 * TrackInfoReader calls it, onInfo runs in a post to the main thread, so the dialog calls and
 * field writes happen there.
 */
package com.vellalia.animalsounds;

/**
 * Fills the info fields for one item and shows dialog 2 after removing dialog 3.
 */
final class TrackInfoCallback3 implements InfoCallback
{
	        TrackInfoCallback3(AudioplayerActivity outer, AudioItem item) {
                this.outer = outer;
                this.item = item;
            }

            private final AudioplayerActivity outer;
            private final AudioItem item;
            	
            @Override
            public final void onInfo(TrackInfo info) {
                outer.removeDialog(3);
                AudioplayerActivity.clearTrackInfo(outer);
                outer.infoTitle = item.title;
                // With no info, the fields are blanked so that values from an earlier track are
                // not shown.
                if (info != null) {
                	outer.infoArtist = info.artist;
                    outer.infoAlbum = info.album;
                    outer.infoGenre = info.genre;
                }
                else {
                	outer.infoArtist = "";
                	outer.infoAlbum = "";
                	outer.infoGenre = "";
                }
                
                // The comment is blanked every time, because TrackInfo has no comment to give.
                outer.infoComment = "";
                // The description comes from the item and not from the sound file.
                outer.infoDescription = item.description;
                AudioplayerActivity.updateInfoText(outer);
                // Set after the views are updated and before the dialog is shown.
                outer.showTrackInfo = true;
                AudioplayerActivity.removeInfoDialog(outer);
                outer.showDialog(2);
            }
        }
