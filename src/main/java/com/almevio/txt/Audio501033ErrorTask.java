/*
 * Closes the activity's dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.almevio.txt;

import android.widget.Toast;

final class Audio501033ErrorTask implements Runnable {
    final Audio501033 activity;

    Audio501033ErrorTask(Audio501033 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
