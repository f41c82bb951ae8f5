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
        // Dialog 3 is dismissed before dialog 2 is shown, so both are never on screen together.
        activity.removeDialog(3);
        activity.stopBlink();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            // Empty strings instead of null keep the track info fields safe for display when no
            // info was found.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is cleared so details from an earlier stream are not shown for this item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        activity.updateRefreshItem();
        activity.showDialog(2);
    }
}
