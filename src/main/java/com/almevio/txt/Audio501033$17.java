package com.almevio.txt;

final class Audio501033$17 implements InfoListener {
    final Audio501033 this$0;
    final AudioItem val$item;

    Audio501033$17(Audio501033 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and dialog 2 opened with the fields filled in; both ids are defined
        // by the activity.
        this.this$0.removeDialog(3);
        this.this$0.stopBlink();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshAdapter();
        this.this$0.trackInfoShowing = true;
        this.this$0.showRefreshItem();
        this.this$0.showDialog(2);
    }
}
