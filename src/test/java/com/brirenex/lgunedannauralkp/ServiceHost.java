/*
 * Replays intents the app started into real service instances under Robolectric, keeping at most
 * one live controller per service class in static state. controller() finds or builds that
 * controller, start() delivers one intent and destroys a service that stopped itself, and create()
 * hands a test the instance and registers its binder. All static state belongs to one application
 * object and is cleared when a new test's application appears.
 */
package com.brirenex.lgunedannauralkp;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the services the app starts, as Android would: Robolectric only records a started service,
 * so each recorded intent is handed to its service's onStartCommand (the service is created on its
 * first start). An IntentService then handles it on its own worker thread, which is waited for. A
 * service that stopped itself is destroyed.
 */
final class ServiceHost {

    /**
     * Keyed by class, so repeated starts reach one instance; an entry leaves when its service
     * stops itself or a new test begins.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running =
            new HashMap<>();
    /**
     * Grows by one per delivered intent, so each onStartCommand gets a distinct start id; it is
     * not reset between tests.
     */
    private static int startId;
    /** Robolectric records each bindService as a start too: these binds are no starts. */
    private static final Set<Intent.FilterComparison> binds = new HashSet<>();
    /** The application the running services belong to; a new test brings a new one. */
    private static Object application;

    private ServiceHost() {
    }

    /**
     * Drops what an earlier test's application left: its services, the process-wide
     * LocalBroadcastManager with that test's receivers, and the audio caches registered by name.
     * Call before a test's first broadcast.
     */
    static void forgetEarlierTests() {
        // Compared by identity: while the same application is current this returns at once, so the
        // reset runs once per test however often it is called.
        if (application == RuntimeEnvironment.getApplication()) {
            return;
        }
        application = RuntimeEnvironment.getApplication();
        running.clear();
        binds.clear();
        try {
            // Nulling the static singleton makes the next getInstance build a fresh manager, so
            // receivers registered under an earlier application are no longer reached.
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            final Field caches = AudioCacheService.class.getDeclaredField("cacheMaps");
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs every started intent, and those they start in turn. */
    static void runStartedServices() {
        Intent intent;
        // Idling first runs posted main-thread work that may itself start services, before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                != null) {
            // Intents registered by create() are bind requests; FilterComparison matches on filter
            // fields such as component and action, not on extras.
            if (binds.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            start(intent);
            // A service's work may post further starts, so the main looper is idled again before
            // the next intent is taken; the loop ends only once the queue is empty.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Creates the intent's service if it is not running and hands it the intent. */
    static void start(final Intent intent) {
        final ServiceController<? extends Service> controller = controller(intent);
        final Service service = controller.get();
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // Idling the worker looper runs the message onStartCommand queued there, so
            // onHandleIntent has finished before this returns.
            shadowOf(workerLooper((IntentService) service)).idle();
        }
        // Dropping the controller after destroy means the next intent for this class creates a new
        // instance.
        if (shadowOf(service).isStoppedBySelf()) {
            running.remove(service.getClass());
            controller.destroy();
        }
    }

    /**
     * Creates the service if it is not running; later starts reach this same instance. A service
     * with a binder is bindable: bindService then reaches its onBind binder.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T create(final Class<T> serviceClass) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
        final T service = (T) controller(intent).get();
        final IBinder binder = service.onBind(intent);
        if (binder != null) {
            binds.add(new Intent.FilterComparison(intent));
            shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        }
        return service;
    }

    /**
     * Resets per-test state first, then loads the class named by the intent's component, so the
     * intent must be explicit; a class seen for the first time is built with this intent and taken
     * through onCreate.
     */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controller(final Intent intent) {
        forgetEarlierTests();
        try {
            final Class<? extends Service> serviceClass = (Class<? extends Service>) Class
                    .forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = running.get(serviceClass);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass, intent).create();
                running.put(serviceClass, controller);
            }
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Looper workerLooper(final IntentService service) {
        try {
            final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
