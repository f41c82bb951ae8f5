/*
 * Runnable that removes the activity's dialog 3, then shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.almevio.txt;

import android.widget.Toast;

final class Audio501031ErrorTask implements Runnable {
	
	private final Audio501031 activity;

	Audio501031ErrorTask(Audio501031 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
