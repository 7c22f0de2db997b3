package com.vellalia.animalsounds;

/**
 * Fills the info fields for one item and shows dialog 2 after removing dialog 3.
 */
final class TrackInfoCallback implements InfoCallback
{
	        TrackInfoCallback(Audioplayer_1600117606_7be23c66a4 outer, AudioItem item) {
                this.outer = outer;
                this.item = item;
            }

            private final Audioplayer_1600117606_7be23c66a4 outer;
            private final AudioItem item;
            	
            @Override
            public final void onTrackInfo(TrackInfo info) {
                outer.removeDialog(3);
                outer.stopTrackInfoRequest();
                outer.infoTitle = item.title;
                // With no info, the fields are blanked so that values from an earlier track are
                // not shown.
                if (info != null) {
                	outer.infoArtist = info.artist;
                    outer.infoAlbum = info.album;
                    outer.infoYear = info.year;
                }
                else {
                	outer.infoArtist = "";
                	outer.infoAlbum = "";
                	outer.infoYear = "";
                }
                
                outer.infoComment = "";
                outer.infoDescription = item.description;
                outer.updateTrackInfoViews();
                // Set after the views are updated and before the dialog is shown.
                outer.trackInfoLoaded = true;
                outer.resetTrackInfoDialog();
                outer.showDialog(2);
            }
        }
