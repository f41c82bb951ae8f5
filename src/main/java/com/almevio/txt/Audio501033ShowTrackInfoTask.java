/*
 * Closes dialog 3, stops the blink and opens dialog 2 showing only the item's own title and
 * description.
 */
package com.almevio.txt;

final class Audio501033ShowTrackInfoTask implements Runnable {
    final Audio501033 activity;
    final AudioItem item;

    Audio501033ShowTrackInfoTask(Audio501033 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fallback that shows the item's own title and description with every fetched field empty.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopBlink();
        this.activity.showRefreshItem();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so no values from an earlier lookup are
        // left over.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshAdapter();
        // The showing flag is set just before dialog 2 opens, in the same order as the item's info
        // listener.
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}
