package com.bribevia.starfmlanka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the phone's part under Robolectric, which starts and binds no service by itself: it keeps
 * one instance of each service, creates it on its first start or bind, gives bound clients its
 * binder, hands every started-service intent to its onStartCommand and runs the main looper while
 * the background threads work. MediaPlayer is given what a device finds at an address: an
 * address that answers plays, one that doesn't fails.
 */
public final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Class<?>, IBinder> binders = new HashMap<>();
    private final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    private int startId;
    private long lastStep = System.nanoTime();

    /** The host of the running test or start. */
    static Host current;

    public Host() {
        current = this;
        // A new process: no receivers are left from an earlier one.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(Host::probe);
    }

    /** What the device finds at a media address: a stream that answers plays on and on. */
    private static ShadowMediaPlayer.MediaInfo probe(DataSource source) {
        String address = address(source);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            int code = connection.getResponseCode();
            connection.getInputStream().read();
            connection.disconnect();
            if (code == 200) return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
        } catch (Exception e) {
            // unreachable: the player reports an error
        }
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
        // the shadow fires only the events after the position it starts from (0), hence 1 ms
        failing.scheduleErrorAtOffset(1, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
        return failing;
    }

    /** The address a DataSource was made from: the shadow keeps it in a private field only. */
    private static String address(DataSource source) {
        try {
            java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the screen the way the launcher does, from its manifest entry. */
    public <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        Intent intent = null;
        for (ResolveInfo entry : entries) {
            if (entry.activityInfo.name.equals(activityClass.getName())) {
                intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        if (intent == null) throw new IllegalStateException(activityClass.getName() + " has no launcher entry");
        return launch(activityClass, intent);
    }

    public <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        // As on a phone, the screen comes up in one go: the services it started hear of it after
        // onStart has registered the screen's receivers.
        controller.create().start().postCreate(null).resume().visible().topActivityResumed(true);
        step();
        return controller;
    }

    /** The one instance of a service, created if no one has started or bound it yet. */
    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (S) service;
    }

    /**
     * Hands on the intents started since the last step, then runs what the main looper has; its
     * clock moves on as much as real time did, so delayed tasks run when a phone would run them.
     */
    public void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
        }
        long now = System.nanoTime();
        long elapsedMillis = (now - lastStep) / 1_000_000;
        lastStep = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMillis));
    }

    private void deliver(Intent intent) {
        // A bind is recorded among the started services too; a bound service isn't started.
        if (bindIntents.remove(intent) || intent.getComponent() == null) return;
        service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
    }

    /** The binder a bindService call gets: the service's own, from its first onBind. */
    IBinder bind(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) return null;
        Class<? extends Service> serviceClass = serviceClass(intent);
        Service service = service(serviceClass);
        bindIntents.add(intent);
        if (!binders.containsKey(serviceClass)) binders.put(serviceClass, service.onBind(intent));
        return binders.get(serviceClass);
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service " + intent.getComponent(), e);
        }
    }

    /** Runs steps until the condition holds; fails when it doesn't within timeoutMillis. */
    public void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(20);
        }
    }

    /** Runs steps for a while, as a phone runs on while the user looks. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            pause(20);
        }
        step();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
