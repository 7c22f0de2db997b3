package com.vellalia.animalsounds;

final class TrackInfoRunnable implements Runnable
{
	        TrackInfoRunnable(Audioplayer_1600117606_7be23c66a4 outer, AudioItem item) {
                this.outer = outer;
                this.item = item;
            }

            private final Audioplayer_1600117606_7be23c66a4 outer;
            private final AudioItem item;
            
            @Override
            public final void run() {
                outer.removeDialog(3);
                outer.stopTrackInfoRequest();
                outer.resetTrackInfoDialog();
                outer.infoTitle = item.title;
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
                outer.infoComment = "";
                outer.infoDescription = item.description;
                outer.updateTrackInfoViews();
                outer.trackInfoLoaded = true;
                outer.showDialog(2);
            }
        }
