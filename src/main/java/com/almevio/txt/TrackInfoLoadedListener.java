/*
 * Listener that, once track info for an item arrives, fills the activity's track info fields and
 * opens the track info dialog. Title and description always come from the item; artist, album and
 * year come from the info when it is non-null.
 */
package com.almevio.txt;

final class TrackInfoLoadedListener implements InfoListener {
    final Audio501032 activity;

    final AudioItem item;

    TrackInfoLoadedListener(Audio501032 audio501032, AudioItem audioItem) {
        activity = audio501032;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed first, so the two dialogs are never on screen together.
        activity.removeDialog(Audio501032.DIALOG_TRACK_INFO_PROGRESS);
        activity.stopBlink();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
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
        activity.showDialog(Audio501032.DIALOG_TRACK_INFO);
    }
}
