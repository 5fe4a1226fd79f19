package com.belribex;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android system's part for tests and the start command: from the launcher on, it creates
 * and starts each service and launches each activity that the app asks for, and lets time pass on the
 * main looper and for the app's own threads, until the screen in front stays the same.
 */
public final class AppHost {
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();

    /**
     * The services that the app binds with BIND_AUTO_CREATE: the system would create each on the first
     * bind; here each is created up front and its binder handed to every bind of it.
     */
    public AppHost() {
        AndroidKeyStoreHost.install();
        installProviders();
        bindable(com.belribex.cti.service.xmpp.XMPPService.class);
        bindable(com.belribex.cti.service.ObserverService.class);
    }

    /** The manifest's content providers, which the system creates at process start (WorkManager's start-up among them). */
    @SuppressWarnings("unchecked")
    private static void installProviders() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS | android.content.pm.PackageManager.GET_META_DATA);
            for (android.content.pm.ProviderInfo p : info.providers) {
                Robolectric.buildContentProvider((Class<android.content.ContentProvider>) Class.forName(p.name)).create(p);
            }
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void bindable(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), controller.get().onBind(intent));
        services.put(type.getName(), controller);
    }

    /** Launches the manifest's launcher activity and follows the app until the front screen settles. */
    public Activity start(Class<? extends Activity> launcher) {
        activities.add(Robolectric.buildActivity(launcher).setup());
        return settle(Duration.ofSeconds(15));
    }

    /** Lets up to {@code limit} of app time pass, following what the app starts; returns the front activity. */
    public Activity settle(Duration limit) {
        long steps = limit.toMillis() / 100;
        Activity front = front();
        int stable = 0;
        for (long i = 0; i < steps && stable < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean changed = follow();
            Activity now = front();
            stable = (now == front && !changed) ? stable + 1 : 0;
            front = now;
        }
        return front;
    }

    /** Ends what the host started, newest first (app statics survive between tests in one JVM). */
    public void stop() {
        Activity top = front();
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (c.get().isDestroyed()) continue;
            if (!c.get().isFinishing()) c.get().finish();
            if (c.get() == top) c.pause().stop();
            c.destroy();
        }
        List<ServiceController<? extends Service>> started = new ArrayList<>(services.values());
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity in front: the newest one that is neither finishing nor destroyed. */
    public Activity front() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private boolean follow() {
        boolean changed = false;
        ShadowApplication app = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent service;
        while ((service = app.getNextStartedService()) != null) {
            ComponentName name = service.getComponent();
            if (name == null) continue;
            if (services.containsKey(name.getClassName())) {
                services.get(name.getClassName()).withIntent(service).startCommand(0, 1);
                continue;
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
                services.put(name.getClassName(), Robolectric.buildService(type, service).create().startCommand(0, 1));
                changed = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        Intent activity;
        while ((activity = app.getNextStartedActivity()) != null) {
            ComponentName name = activity.getComponent();
            if (name == null) continue;
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name.getClassName());
                ActivityController<? extends Activity> below = controllerOf(front());
                if (below != null) below.pause();
                activities.add(Robolectric.buildActivity(type, activity).setup());
                if (below != null) {
                    below.stop();
                    stopped.add(below);
                }
                changed = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            Activity a = c.get();
            if (a.isFinishing() && !a.isDestroyed()) {
                if (!stopped.contains(c)) c.pause().stop();
                c.destroy();
                stopped.remove(c);
                changed = true;
            }
        }
        ActivityController<? extends Activity> top = controllerOf(front());
        if (top != null && stopped.remove(top)) top.restart().resume();
        return changed;
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        if (activity == null) return null;
        for (ActivityController<? extends Activity> c : activities) if (c.get() == activity) return c;
        return null;
    }
}
