package com.almevio.txt;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and tells the user the track info could not be fetched.
 */
final class Audio501029ErrorTask implements Runnable {
    final Audio501029 activity;

    Audio501029ErrorTask(Audio501029 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio501029.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
