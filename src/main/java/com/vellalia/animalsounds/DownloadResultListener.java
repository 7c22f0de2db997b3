/*
 * Passes download callbacks to an AudioplayerActivity. A status report for a download that did not
 * start or failed stores its message on the activity. A finished result goes, with the bound audio
 * item, to showTrackSaved.
 */
package com.vellalia.animalsounds;

/**
 * Receives the track details for an audio item.
 */
final class DownloadResultListener implements DownloadManager.ResultListener {

    DownloadResultListener(final AudioplayerActivity ui, final AudioItem item) {
        this.ui = ui;
        this.item = item;
    }

    @Override
    public void onStatus(String errorMessage, int errorCode) {
        if ((errorCode == DownloadManager.STATUS_NOT_STARTED)
                || (errorCode == DownloadManager.STATUS_ERROR)) {
            ui.lastErrorMessage = errorMessage;
        }
    }

    @Override
    public void onResult(TrackDetails result) {
        AudioplayerActivity.showTrackSaved(ui, item, result);
    }

    private final AudioplayerActivity ui;

    private final AudioItem item;
}
