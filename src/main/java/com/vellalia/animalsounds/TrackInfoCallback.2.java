package com.vellalia.animalsounds;

final class TrackInfoCallback implements InfoCallback {


    final Audioplayer_1600117594_1d753309c6 outer;

    final AudioItem item;

    TrackInfoCallback(Audioplayer_1600117594_1d753309c6 activity,
                             AudioItem item) {
        super();
        outer = activity;
        this.item = item;

    }

    @Override
    public final void onInfoReceived(final TrackInfo info) {
        outer.removeDialog(3);
        outer.hideProgress();
        outer.infoTitle = item.title;
        if (info != null) {
            outer.infoAuthor = info.author;
            outer.infoSource = info.source;
            outer.infoLicense = info.license;
        } else {
            outer.infoAuthor = "";
            outer.infoSource = "";
            outer.infoLicense = "";
        }
        outer.infoNotes = "";
        outer.infoDescription = item.description;
        outer.updateCurrentItemUI();

        outer.trackInfoShown = true;
        outer.refreshControls();
        outer.showDialog(2);
    }

}
