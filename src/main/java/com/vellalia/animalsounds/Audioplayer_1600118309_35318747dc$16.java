/*
 * Receives DownloadManager results for one AudioItem on behalf of AudioplayerActivity. A result is
 * handed, together with the item, to showTrackSaved. Of the status updates, only the not-started
 * and error codes are kept, stored as the activity's lastErrorMessage, and other codes are
 * ignored.
 */
package com.vellalia.animalsounds;

final class Audioplayer_1600118309_35318747dc$16 implements DownloadManager.ResultListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1600118309_35318747dc$16(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackDetails trackDetails) {
        AudioplayerActivity.showTrackSaved(this.activity, this.item, trackDetails);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        if (code == DownloadManager.STATUS_NOT_STARTED || code == DownloadManager.STATUS_ERROR) {
            this.activity.lastErrorMessage = message;
        }
    }
}
