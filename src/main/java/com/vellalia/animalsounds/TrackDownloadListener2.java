/*
 * Ties one item to the activity, so that the download's callbacks can reach both: a finished
 * download goes to the activity's static showTrackSaved, and a failure status is written to its
 * lastErrorMessage field.
 */
package com.vellalia.animalsounds;

/**
 * Passes one item's download result to the player activity. Only response codes -1 and -3 record
 * the message; any other code is ignored.
 */
final class TrackDownloadListener2 implements DownloadManager.ResultListener {

    final AudioplayerActivity outer;

    final AudioItem item;

    TrackDownloadListener2(AudioplayerActivity activity,
                                 AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackDetails result) {
        AudioplayerActivity.showTrackSaved(outer, item, result);
    }

    @Override
    public final void onStatus(final String message, final int responseCode) {
        // Other statuses leave lastErrorMessage as it is, so an earlier failure message stays
        // until a later failure replaces it.
        if ((responseCode == DownloadManager.STATUS_NOT_STARTED) || (responseCode == DownloadManager.STATUS_ERROR)) {
            outer.lastErrorMessage = message;
        }
    }

}
