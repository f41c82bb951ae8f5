/*
 * Runnable that closes the track info progress dialog and opens the track info dialog filled only
 * from the item's own title and description, with the other fields cleared.
 */
package com.almevio.txt;

final class Audio501029ShowTrackInfoTask implements Runnable {
    final Audio501029 activity;
    final AudioItem item;

    Audio501029ShowTrackInfoTask(Audio501029 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio501029.DIALOG_TRACK_INFO_PROGRESS);
        activity.stopBlink();
        // Here the refresh progress is shown before the fields are set, unlike the info listener.
        activity.updateRefreshItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        // Because updateRefreshItem has already run above, it saw showingTrackInfo with its old
        // value.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio501029.DIALOG_TRACK_INFO);
    }
}
