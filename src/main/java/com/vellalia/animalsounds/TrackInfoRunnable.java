package com.vellalia.animalsounds;

final class TrackInfoRunnable implements Runnable {


    final Audioplayer_1600117594_1d753309c6 outer;

    final AudioItem item;


    TrackInfoRunnable(Audioplayer_1600117594_1d753309c6 activity,
                             AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideProgress();
        outer.refreshControls();
        outer.infoTitle = item.title;
        outer.infoAuthor = "";
        outer.infoSource = "";
        outer.infoLicense = "";
        outer.infoNotes = "";
        outer.infoDescription = item.description;
        outer.updateCurrentItemUI();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
