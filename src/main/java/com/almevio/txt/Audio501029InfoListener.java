/*
 * Copies a track info lookup result, or blanks when there is none, into the activity's track info
 * fields and then shows the dialog.
 */
package com.almevio.txt;

/**
 * Fills the track info fields from the lookup result and shows the track info dialog in place of
 * the progress dialog.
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
        activity.removeDialog(Audio501029.DIALOG_TRACK_INFO_PROGRESS);
        activity.stopBlink();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings;
        // title and description always come from the item.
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
        // The flag is set before updateRefreshItem is called, so that call sees the new value if
        // it reads it.
        activity.showingTrackInfo = true;
        activity.updateRefreshItem();
        activity.showDialog(Audio501029.DIALOG_TRACK_INFO);
    }
}
