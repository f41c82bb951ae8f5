package com.almevio.txt;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be fetched.
 */
final class Audio501031ErrorTask implements Runnable {
	
	private final Audio501031 mThis;

	Audio501031ErrorTask(Audio501031 audio501031) {
		this.mThis = audio501031;
	}

	@Override
	public final void run() {
		mThis.removeDialog(3);
		Toast.makeText(mThis, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
