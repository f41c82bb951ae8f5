/*
 * Runnable that opens the track info dialog for an item without fetched metadata, taking the title
 * and description from the item and blanking every other track info field.
 */
package com.almevio.txt;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio501032 activity;

    final AudioItem item;

    TrackInfoFallbackRunnable(Audio501032 audio501032, AudioItem audioItem) {
        activity = audio501032;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio501032.DIALOG_TRACK_INFO_PROGRESS);
        activity.stopBlink();
        activity.updateRefreshItem();
        activity.trackInfoTitle = item.title;
        // Empty strings, not null, overwrite any values left over from an earlier track.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio501032.DIALOG_TRACK_INFO);
    }
}
