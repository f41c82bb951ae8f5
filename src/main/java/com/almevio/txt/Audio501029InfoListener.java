package com.almevio.txt;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class Audio501029InfoListener implements InfoListener {
    final Audio501029 activity;
    final AudioItem item;

    Audio501029InfoListener(Audio501029 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.stopBlink();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        activity.updateRefreshItem();
        // All fields are set before the dialog is shown so it reads the new values.
        activity.showDialog(2);
    }
}
