package com.almevio.txt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the app's services under Robolectric, which only records
 * {@code startService} intents and connects a binding only to a registered binder: it creates the
 * services named in started intents, delivers the intents in order, connects bindings, and runs
 * the main looper while background threads (IntentService workers, downloads) finish their work.
 */
public final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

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
        }
        return controller;
    }
}
