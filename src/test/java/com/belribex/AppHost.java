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
    /** Each activity started for a result: the activity that asked and the intent it started it with. */
    private final Map<Activity, Map.Entry<Activity, Intent>> askedForResult = new java.util.HashMap<>();
    private static final java.util.concurrent.ExecutorService JOBS = java.util.concurrent.Executors.newSingleThreadExecutor();
    private static final java.util.Set<String> ranWork = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static java.util.concurrent.Future<?> jobs = java.util.concurrent.CompletableFuture.completedFuture(null);

    private static boolean trusted;

    /**
     * The device's trust: the self-signed certificate that the replacements give the outside services and XMPP
     * (stubs/pbx's, which stubs/xmpp uses too), installed as a CA on the device, for the default TLS context and
     * the platform trust store alike; the PBX's own port keeps an untrusted one, so the login asks the user's
     * consent. Installed before the app's process starts (DeviceBoot), added to what an earlier sandbox installed.
     */
    static synchronized void trustReplacements() throws Exception {
        if (trusted) return;
        java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
        String file = System.getProperty("javax.net.ssl.trustStore");
        if (file == null) {
            file = java.nio.file.Files.createTempFile("device-trust", ".p12").toString();
            trust.load(null, null);
        } else {
            try (java.io.InputStream in = java.nio.file.Files.newInputStream(java.nio.file.Path.of(file))) {
                trust.load(in, "changeit".toCharArray());
            }
        }
        java.security.cert.X509Certificate cert = pbx.PbxServer.certificate();
        trust.setCertificateEntry(cert.getSerialNumber().toString(16), cert);
        try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(java.nio.file.Path.of(file))) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        java.security.Provider conscrypt = new org.conscrypt.OpenSSLProvider(); // the device's TLS, which Robolectric installs later
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX", conscrypt);
        tmf.init(trust);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS", conscrypt);
        tls.init(null, tmf.getTrustManagers(), null);
        javax.net.ssl.SSLContext.setDefault(tls);
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        trusted = true;
    }

    /** Robolectric calls this before it creates each test's app (src/test/resources/META-INF/services). */
    public static final class DeviceBoot implements org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            try {
                trustReplacements();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
    private boolean inBackground;

    /**
     * The services that the app binds with BIND_AUTO_CREATE: the system would create each on the first
     * bind; here each is created up front and its binder handed to every bind of it.
     */
    public AppHost() {
        AndroidKeyStoreHost.install();
        newProcessLifecycle();
        phoneDevice();
        installProviders();
        bindable(com.belribex.cti.service.xmpp.XMPPService.class);
        bindable(com.belribex.cti.service.ObserverService.class);
    }

    private static Application process; // the app whose process the host set up last
    private static int processObservers; // how many observers ProcessLifecycleOwner had then

    /**
     * ProcessLifecycleOwner as a new process has it. It is a static that androidx.startup attaches once per JVM,
     * to the first test's app: for each later app, its counts and lifecycle start again, with the observers that
     * this app added, and it follows this app's activities.
     */
    @SuppressWarnings("unchecked")
    private static void newProcessLifecycle() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == process) return;
        process = app;
        androidx.lifecycle.LifecycleOwner owner = androidx.lifecycle.ProcessLifecycleOwner.get();
        if (androidx.startup.AppInitializer.getInstance(app).isEagerlyInitialized(androidx.lifecycle.ProcessLifecycleInitializer.class)) {
            try {
                List<androidx.lifecycle.LifecycleObserver> observers = new ArrayList<>();
                java.lang.reflect.Field map = androidx.lifecycle.LifecycleRegistry.class.getDeclaredField("observerMap");
                map.setAccessible(true);
                for (Map.Entry<androidx.lifecycle.LifecycleObserver, ?> e : (Iterable<Map.Entry<androidx.lifecycle.LifecycleObserver, ?>>) map.get(owner.getLifecycle())) {
                    observers.add(e.getKey());
                }
                Map<String, Object> fresh = Map.of("startedCounter", 0, "resumedCounter", 0, "pauseSent", true, "stopSent", true,
                        "registry", new androidx.lifecycle.LifecycleRegistry(owner));
                for (Map.Entry<String, Object> f : fresh.entrySet()) {
                    java.lang.reflect.Field field = owner.getClass().getDeclaredField(f.getKey());
                    field.setAccessible(true);
                    field.set(owner, f.getValue());
                }
                androidx.lifecycle.ProcessLifecycleOwner.init$lifecycle_process_release(app);
                observers.subList(processObservers, observers.size()).forEach(owner.getLifecycle()::addObserver);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        processObservers = ((androidx.lifecycle.LifecycleRegistry) owner.getLifecycle()).getObserverCount();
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
            if (c.get() == top && !stopped.contains(c)) c.pause().stop();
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
            if (name == null || !name.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                systemScreen(activity);
                continue;
            }
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name.getClassName());
                ActivityController<? extends Activity> below = controllerOf(front());
                if (below != null && stopped.contains(below)) below = null; // the app was in the background
                if (below != null && below.get().getClass() == type && singleTop(activity)) { // delivered to the screen in front
                    below.newIntent(activity);
                    continue;
                }
                if (below != null) below.pause();
                boolean forResult = below != null && startedForResult(below.get(), activity);
                activities.add(Robolectric.buildActivity(type, activity).setup());
                if (forResult) askedForResult.put(front(), Map.entry(below.get(), activity));
                inBackground = false;
                if (below != null) {
                    below.stop();
                    stopped.add(below);
                }
                changed = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        List<Runnable> results = new ArrayList<>();
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            Activity a = c.get();
            if (a.isFinishing() && !a.isDestroyed()) {
                if (!stopped.contains(c)) c.pause().stop();
                c.destroy();
                stopped.remove(c);
                changed = true;
                Map.Entry<Activity, Intent> asked = askedForResult.remove(a);
                if (asked != null && !asked.getKey().isDestroyed()) results.add(() -> Shadows.shadowOf(asked.getKey())
                        .receiveResult(asked.getValue(), Shadows.shadowOf(a).getResultCode(), Shadows.shadowOf(a).getResultIntent()));
            }
        }
        results.forEach(Runnable::run); // as Android does, before the asking activity resumes
        runScheduledWork();
        ActivityController<? extends Activity> top = controllerOf(front());
        if (top != null && !inBackground && stopped.remove(top)) top.restart().resume();
        return changed;
    }

    /** A phone's telecom: it can host connection services, and offers the call redirection role. */
    private static void phoneDevice() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CONNECTION_SERVICE, true);
        Shadows.shadowOf(app.getSystemService(android.app.role.RoleManager.class)).addAvailableRole(android.app.role.RoleManager.ROLE_CALL_REDIRECTION);
    }

    /**
     * The system's screens that the app starts (another package's, or an implicit action). On telecom's
     * enable-account screen the user enables the app's phone account; on the role screen, grants the role.
     * Each then returns to the app, with no result from the first (it sets none) and OK from the second.
     */
    private void systemScreen(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        int result = Activity.RESULT_CANCELED;
        if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith(".EnableAccountPreferenceActivity")) {
            android.telecom.TelecomManager tm = app.getSystemService(android.telecom.TelecomManager.class);
            for (android.telecom.PhoneAccountHandle account : Shadows.shadowOf(tm).getAllPhoneAccountHandles()) {
                if (account.getComponentName().getPackageName().equals(app.getPackageName())) Shadows.shadowOf(tm).enablePhoneAccount(account, true);
            }
        } else if (android.app.role.RoleManager.ACTION_REQUEST_ROLE.equals(intent.getAction())) {
            Shadows.shadowOf(app.getSystemService(android.app.role.RoleManager.class)).addHeldRole(intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
            result = Activity.RESULT_OK;
        } else {
            return;
        }
        Activity asker = front();
        if (asker != null && startedForResult(asker, intent)) Shadows.shadowOf(asker).receiveResult(intent, result, null);
    }

    /**
     * The system dialer places a call, as Android does: the holder of the call redirection role may redirect it
     * (its service's onPlaceCall, answered through telecom's adapter); a call then on one of the app's phone
     * accounts is placed by that account's connection service.
     */
    @SuppressWarnings("unchecked")
    public void dialFromSystem(android.net.Uri number) throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        Object[] call = {number, new android.telecom.PhoneAccountHandle(
                new ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService"), "sim1")};
        Intent bind = new Intent(android.telecom.CallRedirectionService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        android.content.pm.ResolveInfo holder = app.getPackageManager().resolveService(bind, 0);
        if (holder != null && app.getSystemService(android.app.role.RoleManager.class).isRoleHeld(android.app.role.RoleManager.ROLE_CALL_REDIRECTION)) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(holder.serviceInfo.name);
            Object binder = Robolectric.buildService(type, bind).create().get().onBind(bind);
            Class<?> adapter = Class.forName("com.android.internal.telecom.ICallRedirectionAdapter");
            Object answer = java.lang.reflect.Proxy.newProxyInstance(adapter.getClassLoader(), new Class<?>[] {adapter}, (proxy, m, args) -> {
                if (m.getName().equals("redirectCall")) System.arraycopy(args, 0, call, 0, 2);
                if (m.getName().equals("cancelCall")) call[0] = null;
                return null;
            });
            Class.forName("com.android.internal.telecom.ICallRedirectionService").getMethod("placeCall", adapter, android.net.Uri.class,
                    android.telecom.PhoneAccountHandle.class, boolean.class).invoke(binder, answer, number, call[1], true);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        android.telecom.PhoneAccountHandle account = (android.telecom.PhoneAccountHandle) call[1];
        if (call[0] == null || !account.getComponentName().getPackageName().equals(app.getPackageName())) return; // cancelled, or the mobile network's
        android.telecom.TelecomManager tm = app.getSystemService(android.telecom.TelecomManager.class);
        android.os.Bundle extras = new android.os.Bundle();
        extras.putParcelable(android.telecom.TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
        extras.putBundle(android.telecom.TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, new android.os.Bundle());
        tm.placeCall((android.net.Uri) call[0], extras);
        Shadows.shadowOf(tm).allowOutgoingCall(Shadows.shadowOf(tm).getLastOutgoingCall());
    }

    /** Moves the app to the background as pressing Home does: the front screen is paused and stopped, and
     * ProcessLifecycleOwner's dispatch delay (700 ms) passes. A screen that the app starts brings it back. */
    public void pressHome() {
        ActivityController<? extends Activity> top = controllerOf(front());
        if (top != null && stopped.add(top)) top.pause().stop();
        inBackground = true;
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Brings the app back from recents: the stopped front screen is restarted and resumed, no new screen. */
    public Activity fromRecents() {
        inBackground = false;
        return settle(Duration.ofSeconds(1));
    }

    /** Whether the started screen is single-top (its manifest's launchMode or the intent's flag). */
    private static boolean singleTop(Intent started) {
        try {
            return (started.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(started.getComponent(), 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the activity was started for a result: takes the system's records of starts, newest first, up to its own. */
    private static boolean startedForResult(Activity any, Intent started) {
        org.robolectric.shadows.ShadowActivity.IntentForResult r;
        while ((r = Shadows.shadowOf(any).getNextStartedActivityForResult()) != null) if (r.intent == started) return r.requestCode >= 0;
        return false;
    }

    /**
     * The system's job scheduler with the network up: starts, once each, the work that WorkManager handed to it
     * (Robolectric's scheduler runs none), and records how each ended.
     */
    private static void runScheduledWork() {
        if (!jobs.isDone()) return;
        Application app = RuntimeEnvironment.getApplication();
        androidx.work.impl.WorkManagerImpl wm = androidx.work.impl.WorkManagerImpl.getInstance(app);
        java.util.concurrent.Executor executor = wm.getConfiguration().getExecutor();
        jobs = JOBS.submit(() -> {
            for (androidx.work.impl.model.WorkSpec spec : wm.getWorkDatabase().workSpecDao().getScheduledWork()) {
                if (!ranWork.add(spec.id)) continue;
                androidx.work.WorkerParameters params = new androidx.work.WorkerParameters(java.util.UUID.fromString(spec.id),
                        spec.input, List.of(), new androidx.work.WorkerParameters.RuntimeExtras(), 0, 0,
                        executor, wm.getWorkTaskExecutor(), wm.getConfiguration().getWorkerFactory(), null, null);
                com.google.common.util.concurrent.ListenableFuture<androidx.work.ListenableWorker.Result> result = wm.getConfiguration()
                        .getWorkerFactory().createWorkerWithDefaultFallback(app, spec.workerClassName, params).startWork();
                result.addListener(() -> {
                    boolean ok;
                    try {
                        ok = result.get() instanceof androidx.work.ListenableWorker.Result.Success;
                    } catch (Exception e) {
                        ok = false;
                    }
                    wm.getWorkDatabase().workSpecDao().setState(ok ? androidx.work.WorkInfo.State.SUCCEEDED : androidx.work.WorkInfo.State.FAILED, spec.id);
                }, executor);
            }
        });
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        if (activity == null) return null;
        for (ActivityController<? extends Activity> c : activities) if (c.get() == activity) return c;
        return null;
    }
}
