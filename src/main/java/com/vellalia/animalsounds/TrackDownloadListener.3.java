package com.vellalia.animalsounds;

/**
 * Forwards download callbacks for the one item it was created with.
 */
final class TrackDownloadListener implements DownloadManager.ResultListener
{
	        TrackDownloadListener(Audioplayer_1600117606_7be23c66a4 outer, AudioItem item) {
                this.outer = outer;
                this.item = item;
            }

            private final Audioplayer_1600117606_7be23c66a4 outer;
            private final AudioItem item;

            @Override
            public final void onTrackDetails(TrackDetails d) {
                outer.showTrackDetails(item, d);
            }

            @Override
            public final void onStatus(String itemId, int status) {
                switch (status) {
                    // Both of these statuses record the id in unavailableItemId. Every other
                    // status is ignored.
                    case -3:
                    case -1:
                        outer.unavailableItemId = itemId;
                        break;
                }
            }
        }
