package com.almevio.txt;

final class Audio501033$18 implements Runnable {
    final Audio501033 this$0;
    final AudioItem val$item;

    Audio501033$18(Audio501033 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    /**
     * Fallback that shows the item's own title and description with every fetched field empty.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopBlink();
        this.this$0.showRefreshItem();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshAdapter();
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
