package com.almevio.txt;

import android.widget.Toast;

final class Audio501033$19 implements Runnable {
    final Audio501033 this$0;

    Audio501033$19(Audio501033 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
