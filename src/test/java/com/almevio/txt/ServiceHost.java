package com.almevio.txt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for the app's services under Robolectric, which only records
 * {@code startService} intents and connects a binding only to a registered binder: it creates the
 * services named in started intents, delivers the intents in order, connects bindings, and runs
 * the main looper while background threads (IntentService workers, downloads) finish their work.
 * Like a device's decoder, it gives Robolectric's MediaPlayer and MediaMetadataRetriever the
 * duration and tags of the media that each data source stands for, read from the Ogg Vorbis files
 * themselves: bundled assets (read where their descriptor points), local files, and the stand-in
 * media server's URLs ({@code /audio/<asset>}, and {@code /live}, which has no end).
 */
public final class ServiceHost {

    /** The stand-in media server's port, as the sample data names it. */
    public static final int MEDIA_PORT = Integer.getInteger("media.port", 8799);
    private static final String ASSETS = "src/main/assets";
    /** A live stream has no end; a day stands for that. */
    private static final int LIVE_MS = 24 * 60 * 60 * 1000;

    /** Services of the host before this one, which end as that run's process would. */
    private static final List<ServiceController<? extends Service>> EARLIER = new ArrayList<>();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public ServiceHost() {
        for (ServiceController<? extends Service> earlier : EARLIER) {
            try {
                earlier.destroy();
            } catch (RuntimeException e) {
                // that run's Android state is gone already
            }
        }
        EARLIER.clear();
        // and so does the process-wide LocalBroadcastManager with the receivers of that run's screens
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("IntentService[")) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // a device's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataSource.setFileDescriptorTransform(ServiceHost::describe);
        ShadowMediaPlayer.setMediaInfoProvider(ServiceHost::mediaInfo);
        File[] assets = new File(ASSETS).listFiles();
        for (File asset : assets == null ? new File[0] : assets) {
            registerTags("http://localhost:" + MEDIA_PORT + "/audio/" + asset.getName(), asset.getPath(), 0);
        }
    }

    /** The running instance of {@code type}, created (onCreate) on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) controller(type.getName()).get();
    }

    /** Whether a service of this class has been created and not destroyed. */
    public boolean isRunning(Class<? extends Service> type) {
        return services.containsKey(type.getName());
    }

    /**
     * Creates the service and registers the binder that its onBind gives, so that a later
     * {@code bindService} for it connects, as Android would.
     */
    public void bindable(Class<? extends Service> type) {
        ComponentName name = new ComponentName(app, type);
        Service service = service(type);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, type)));
    }

    /** Delivers every intent started so far to its service; returns how many. */
    public int deliver() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                continue;
            }
            ServiceController<? extends Service> controller = controller(component.getClassName());
            controller.get().onStartCommand(intent, 0, ++startId);
            count++;
        }
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
            if (stop.getComponent() != null) {
                destroy(stop.getComponent().getClassName());
            }
        }
        return count;
    }

    /** Destroys the service of this class (onDestroy) if it runs. */
    public void destroy(Class<? extends Service> type) {
        destroy(type.getName());
    }

    private void destroy(String className) {
        ServiceController<? extends Service> controller = services.remove(className);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** One round: deliver started intents and run what the main looper has due. */
    public void step() {
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
    }

    /**
     * Runs rounds until {@code done} answers true, letting background threads work between them.
     * Throws AssertionError after {@code timeoutMs}.
     */
    public void runUntil(Callable<Boolean> done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                step();
                if (done.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for the app");
                }
                Thread.sleep(10);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs rounds for {@code ms} of real time, then one more. */
    public void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        step();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
                controller = Robolectric.buildService(type).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no such service: " + className, e);
            }
            services.put(className, controller);
            EARLIER.add(controller);
        }
        return controller;
    }

    /** Names a descriptor by the file it is open on and the offset, and registers that media's tags. */
    private static String describe(FileDescriptor fd, long offset) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            String path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
            String key = path + "@" + offset;
            registerTags(key, path, offset);
            return key;
        } catch (ReflectiveOperationException | IOException | RuntimeException e) {
            return fd + "@" + offset;
        }
    }

    private static void registerTags(String key, String path, long offset) {
        try {
            Ogg ogg = Ogg.read(path, offset);
            DataSource source = DataSource.toDataSource(key);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ogg.durationMs));
            int[] codes = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
            String[] names = {"TITLE", "ARTIST", "ALBUM", "DATE"};
            for (int i = 0; i < codes.length; i++) {
                if (ogg.tags.containsKey(names[i])) {
                    ShadowMediaMetadataRetriever.addMetadata(source, codes[i], ogg.tags.get(names[i]));
                }
            }
        } catch (IOException e) {
            // not media this host can read: the retriever then finds nothing, as on a device
        }
    }

    /** What the player finds at a data source; null (the player fails) when it is not media. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String key = (String) field.get(source);
            String path = key;
            long offset = 0;
            if (key.startsWith("http://") || key.startsWith("https://")) {
                String urlPath = URI.create(key).getPath();
                if (urlPath.equals("/live")) {
                    return new ShadowMediaPlayer.MediaInfo(LIVE_MS, 0);
                }
                path = ASSETS + "/" + urlPath.replaceFirst("^/audio/", "");
            } else if (key.matches(".*@\\d+") && !new File(key).exists()) {
                path = key.substring(0, key.lastIndexOf('@'));
                offset = Long.parseLong(key.substring(key.lastIndexOf('@') + 1));
            }
            return new ShadowMediaPlayer.MediaInfo(Ogg.read(path, offset).durationMs, 0);
        } catch (ReflectiveOperationException | IOException | RuntimeException e) {
            return null;
        }
    }

    /** Duration and Vorbis comments of an Ogg Vorbis stream starting at an offset of a file. */
    static final class Ogg {
        int durationMs;
        final Map<String, String> tags = new HashMap<>();

        static Ogg read(String path, long offset) throws IOException {
            List<byte[]> packets = new ArrayList<>();
            long granule;
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                file.seek(offset);
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                byte[] head = new byte[27];
                do {
                    file.readFully(head);
                    if (head[0] != 'O' || head[1] != 'g' || head[2] != 'g' || head[3] != 'S') {
                        throw new IOException("not an Ogg stream: " + path);
                    }
                    granule = ByteBuffer.wrap(head, 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
                    byte[] segments = new byte[head[26] & 0xff];
                    file.readFully(segments);
                    for (byte segment : segments) {
                        byte[] data = new byte[segment & 0xff];
                        file.readFully(data);
                        if (packets.size() < 2) {
                            packet.write(data);
                            if (data.length < 255) {
                                packets.add(packet.toByteArray());
                                packet.reset();
                            }
                        }
                    }
                } while ((head[5] & 4) == 0);
            }
            if (packets.size() < 2) {
                throw new IOException("no Vorbis headers: " + path);
            }
            ByteBuffer id = ByteBuffer.wrap(packets.get(0)).order(ByteOrder.LITTLE_ENDIAN);
            Ogg ogg = new Ogg();
            ogg.durationMs = (int) (granule * 1000 / id.getInt(12));
            ByteBuffer comments = ByteBuffer.wrap(packets.get(1)).order(ByteOrder.LITTLE_ENDIAN);
            comments.position(7);
            comments.position(comments.position() + 4 + comments.getInt(7));
            for (int count = comments.getInt(); count > 0; count--) {
                byte[] text = new byte[comments.getInt()];
                comments.get(text);
                String[] pair = new String(text, StandardCharsets.UTF_8).split("=", 2);
                if (pair.length == 2) {
                    ogg.tags.put(pair[0].toUpperCase(), pair[1]);
                }
            }
            return ogg;
        }
    }
}
