/*
 * Routes one download's callbacks back to the player activity: the result goes with the stored
 * item to showTrackSaved, and a not-started or error status stores its message in the activity's
 * lastErrorMessage field for later reading.
 */
package com.vellalia.animalsounds;

/**
 * Forwards download callbacks for the one item it was created with.
 */
final class TrackDownloadListener3 implements DownloadManager.ResultListener
{
	        TrackDownloadListener3(AudioplayerActivity outer, AudioItem item) {
                this.outer = outer;
                this.item = item;
            }

            private final AudioplayerActivity outer;
            private final AudioItem item;

            @Override
            public final void onResult(TrackDetails d) {
                // The item comes from construction and not from the result, so each download needs
                // its own listener.
                AudioplayerActivity.showTrackSaved(outer, item, d);
            }

            @Override
            public final void onStatus(String message, int status) {
                switch (status) {
                    // Both of these statuses record the message in lastErrorMessage. Every other
                    // status is ignored.
                    case DownloadManager.STATUS_NOT_STARTED:
                    case DownloadManager.STATUS_ERROR:
                        outer.lastErrorMessage = message;
                        break;
                }
            }
        }
