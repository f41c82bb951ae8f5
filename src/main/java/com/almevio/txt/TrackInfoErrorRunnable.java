/*
 * Runnable that removes the track info progress dialog from an Audio501032 activity and shows a
 * long toast saying track info could not be fetched.
 */
package com.almevio.txt;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio501032 activity;

    TrackInfoErrorRunnable(Audio501032 audio501032) {
        activity = audio501032;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio501032.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
