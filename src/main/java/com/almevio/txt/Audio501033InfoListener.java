/*
 * Copies the item's title and description, plus any artist, album and year from the lookup result,
 * into the activity's track-info fields, then refreshes it and shows dialog 2.
 */
package com.almevio.txt;

final class Audio501033InfoListener implements InfoListener {
    final Audio501033 activity;
    final AudioItem item;

    Audio501033InfoListener(Audio501033 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopBlink();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All fields are assigned before this refresh, so it sees the new values.
        this.activity.refreshAdapter();
        this.activity.trackInfoShowing = true;
        this.activity.showRefreshItem();
        this.activity.showDialog(2);
    }
}
