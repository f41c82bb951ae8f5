package com.almevio.txt;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio501029ErrorTask implements Runnable {
    final Audio501029 activity;

    Audio501029ErrorTask(Audio501029 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
