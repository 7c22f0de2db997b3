package com.vellalia.animalsounds;

/**
 * Passes one item's download result to the player activity. Only response codes -1 and -3 record
 * the failing host; any other code is ignored.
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
    public final void onStatus(final String host, final int responseCode) {
        if ((responseCode == -3) || (responseCode == -1)) {
            outer.lastErrorMessage = host;
        }
    }

}
