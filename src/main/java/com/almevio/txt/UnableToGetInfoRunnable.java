package com.almevio.txt;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying no track info was found.
 */
final class UnableToGetInfoRunnable implements Runnable {
	final Audio501034 outer;
	
	UnableToGetInfoRunnable(Audio501034 audio501034) {
		outer = audio501034;
	}

	@Override
	public final void run() {
		// dismiss status dialog
		outer.removeDialog(3);
		// notify user
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
