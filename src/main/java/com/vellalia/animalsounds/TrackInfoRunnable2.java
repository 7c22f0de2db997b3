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
                AudioplayerActivity.access$5300(outer);
                AudioplayerActivity.access$5500(outer);
                outer.infoTitle = item.title;
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
                outer.infoComment = "";
                outer.infoDescription = item.description;
                AudioplayerActivity.access$5100(outer);
                outer.showTrackInfo = true;
                outer.showDialog(2);
            }
        }
