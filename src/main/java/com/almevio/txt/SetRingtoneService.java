/*
 * Runs one intent at a time on the IntentService worker thread. onHandleIntent first turns the
 * requested type into a label for messages and a public directory. It then stops with an error
 * broadcast on a missing item, a live stream, unmounted external storage or an address without a
 * file name. Otherwise it copies the sound into that directory, replaces its MediaStore row and
 * makes the new row's uri the system default for the type, with copyAsset reading bundled files
 * and broadcastError reporting failures.
 */
package com.almevio.txt;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Copies a bundled or remote track into the public Ringtones, Notifications or Alarms folder,
 * adds it to the MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET,
 * or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Required AudioItem; when it is absent the service reports an error and does nothing else.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.almevio.txt.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset folder put before a bundled item's uri; null or empty uses the uri alone as the asset
     * path.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.almevio.txt.SetRingtoneService.AUDIO_FOLDER";
    /**
     * A RingtoneManager TYPE_ value; absent means TYPE_RINGTONE.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.almevio.txt.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Both broadcasts carry CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category
     * to match them.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.almevio.txt.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.almevio.txt.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String label;
        String directory;
        // Example: TYPE_ALARM gives the alarm_sound label and the Alarms directory; the label only
        // appears in error messages.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            label = getString(R.string.notification_sound);
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            label = getString(R.string.alarm_sound);
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            // Any other value, say 99, becomes TYPE_RINGTONE, so the IS_ flags and the default set
            // below agree on one type.
            type = RingtoneManager.TYPE_RINGTONE;
            label = getString(R.string.ringtone);
            directory = Environment.DIRECTORY_RINGTONES;
        }
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        if (item.type.isLiveStream()) {
            broadcastError(getString(R.string.unable_to_set_live_stream, label));
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcastError(getString(R.string.unable_to_set_no_external_storage, label));
            return;
        }
        // The copy is named by the last path segment of the uri, e.g. tones/b.ogg gives b.ogg.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            broadcastError(getString(R.string.unable_to_determine_filename));
            return;
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked; if the directory still does not exist, writing
            // the file fails with an IOException that is reported below.
            dir.mkdirs();
            File file = new File(dir, fileName);
            if (item.isAsset()) {
                // Folder tones and uri b.ogg give the asset path tones/b.ogg.
                String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
                copyAsset(path, file);
            } else {
                FileFetcher.fetch(item.uri, file, "audio/*", Collections.singletonList("text/html"), null);
            }

            String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null) {
                mimeType = extension.isEmpty() ? "audio/*" : "audio/" + extension;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // An item without a title is listed under its file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title.isEmpty() ? fileName : item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // The type was normalized above, so exactly one of the three flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // a file set before has its row already: replace it
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            // A null insert result is turned into an IOException so it takes the same error path
            // as a failed copy.
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                throw new IOException("Unable to add " + fileName + " to the media store");
            }
            // Writing the system default may throw SecurityException when the app may not write
            // settings; it is caught with the I/O errors.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            broadcastError(e.getMessage());
            return;
        }
        // Success is announced only after the copy, the insert and the default have all gone
        // through.
        Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void copyAsset(String path, File file) throws IOException {
        // The nested finally blocks close the output and then the input, also when reading or
        // writing throws.
        InputStream in = getAssets().open(path);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Sends the message under the ERROR_MESSAGE extra, which receivers read; it may be null when
     * an exception had no message.
     */
    private void broadcastError(String message) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.almevio.txt.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
