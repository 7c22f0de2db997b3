package com.vellalia.animalsounds;

/**
 * Passes one item's download result to the player activity. Only response codes -1 and -3 record
 * the failing host; any other code is ignored.
 */
final class TrackDownloadListener implements Downloader.DownloadListener {

    final Audioplayer_1600117594_1d753309c6 outer;

    final AudioItem item;

    TrackDownloadListener(Audioplayer_1600117594_1d753309c6 activity,
                                 AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult result) {
        outer.handleDownloadResult(item, result);
    }

    @Override
    public final void onDownloadError(final String host, final int responseCode) {
        if ((responseCode == -3) || (responseCode == -1)) {
            outer.errorHost = host;
        }
    }

}
