/*
 * Drives SetRingtoneService with the same start intent the screens send, carrying the audio item,
 * the folder and the ringtone type. ServiceHost delivers that intent and runs the looper until a
 * local broadcast arrives. MediaProviderStandIn, registered under the media authority, keeps every
 * row the service inserts, so a test can follow the default sound URI back to its row. setUp must
 * register the provider and the receiver before any intent is started.
 */
package com.almevio.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** SetRingtoneService driven by the intent the screens send. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Plays the device's media provider: keeps inserted rows and answers their MIME type. */
    public static class MediaProviderStandIn extends ContentProvider {
        /**
         * Rows keyed by the URI that insert returned, kept in insertion order.
         */
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is the row count plus one, so successive inserts get ids 1, 2 and 3; the
            // values are stored as a copy of what the caller passed.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Gives the MIME type stored with a row, or null for a URI this provider never
            // returned.
            ContentValues row = rows.get(uri);
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete, query and update do nothing: they report zero rows or return no cursor.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once per test instance; its constructor first destroys the services and clears the
     * broadcast state left by the previous test.
     */
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Collects every ringtone-set or error broadcast; set() waits until this list is no longer
     * empty.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private MediaProviderStandIn media;

    @Before
    public void setUp() {
        // Mounted storage lets the service write its copy; the refusal test later switches it to
        // removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering under MediaStore.AUTHORITY sends the service's media inserts to this
        // provider.
        media = Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Adding the default category lets broadcasts that carry that category still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /**
     * Clears earlier replies, starts the service with an empty folder, and waits up to 10 s for
     * the first broadcast, which it returns. If nothing arrives in time, runUntil throws an
     * AssertionError.
     */
    private Intent set(AudioItem item, int type) {
        received.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.almevio.txt.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.almevio.txt.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.almevio.txt.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        host.runUntil(() -> !received.isEmpty(), 10000);
        return received.get(0);
    }

    /** A bundled file becomes the default ringtone, notification sound and alarm sound. */
    @Test
    public void bundledFileBecomesTheDefaultSoundOfEachType() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        long assetSize;
        // For a bundled asset stream, available() gives the whole file length, which is then
        // compared with the copied file.
        try (InputStream in = app.getAssets().open("tone_b.ogg")) {
            assetSize = in.available();
        }
        // Each round copies the asset into the public directory for that type and inserts one row,
        // so the three rounds leave exactly three rows.
        for (int i = 0; i < types.length; i++) {
            Intent reply = set(new AudioItem("tone_b.ogg", "Tone B", "", AudioItem.TrackType.ASSET), types[i]);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, reply.getAction());

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            ContentValues row = media.rows.get(uri);
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "tone_b.ogg");
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(assetSize, file.length());
            assertEquals("Tone B", row.getAsString(MediaStore.MediaColumns.TITLE));
            for (int j = 0; j < flags.length; j++) {
                // Only the flag matching the type is true; for example, with TYPE_NOTIFICATION (i
                // = 1), only IS_NOTIFICATION is true.
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
        }
        assertEquals(3, media.rows.size());
    }

    /** A live stream, a missing asset and unmounted storage end as ERROR with a message and change nothing. */
    @Test
    public void streamMissingAssetAndNoStorageAreRefused() {
        // A live stream cannot become a sound, and the error message names the alarm sound.
        Intent reply = set(new AudioItem("http://localhost:8799/live", "Live", "", AudioItem.TrackType.LIVE_STREAM), RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, reply.getAction());
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                reply.getStringExtra("com.almevio.txt.extra.ERROR_MESSAGE"));

        // An asset that does not exist is refused, and the message includes its file name.
        reply = set(new AudioItem("tone_x.ogg", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, reply.getAction());
        assertTrue(reply.getStringExtra("com.almevio.txt.extra.ERROR_MESSAGE").contains("tone_x.ogg"));

        // Once storage is removed, the service refuses even an asset that exists, naming the
        // ringtone in the message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        reply = set(new AudioItem("tone_a.ogg", "Tone A", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.ringtone)),
                reply.getStringExtra("com.almevio.txt.extra.ERROR_MESSAGE"));

        // None of the three refusals inserted a row or set a default notification sound.
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
