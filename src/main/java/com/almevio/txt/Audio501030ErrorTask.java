package com.almevio.txt;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be fetched.
 */
final class Audio501030ErrorTask implements Runnable {
	
	private final Audio501030 mThis;

	Audio501030ErrorTask(Audio501030 audio501030) {
		this.mThis = audio501030;
	}

	@Override
	public final void run() {
		mThis.removeDialog(3);
		Toast.makeText(mThis, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
