/*
 * Drives Android services and local broadcasts in tests: it clears static state between tests,
 * collects broadcasts into a list, starts a service through a ServiceController and drains its
 * loopers, and repeatedly runs services queued by startService until a condition holds. A test
 * calls reset first, then listen, then start or runUntil. The list that listen returns fills only
 * while the main looper is idled, so asserts belong after one of the run methods.
 */
package com.brivoro.SongOffline2NE1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs services as Android would under Robolectric: each started service is built from its intent
 * and run, an IntentService's worker is waited for, and local broadcasts are delivered.
 */
final class Harness {

    private Harness() {
    }

    /**
     * Clears what one test leaves in the process for the next: the local broadcast receivers and
     * the registered cache maps.
     */
    static void reset() {
        // With the singleton set to null, the next getInstance builds a fresh manager, so
        // receivers registered by earlier tests no longer get broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Collects the local broadcasts of the given actions.
     */
    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if all of its categories are in the filter, so adding DEFAULT
        // lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static <T extends Service> ServiceController<T> start(Class<T> cls, Intent intent) {
        // create runs before startCommand, as on a device; the flags are 0 and the start id is 1.
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        waitForWorker(controller.get());
        return controller;
    }

    /**
     * Waits until an IntentService's worker thread has handled what it was given.
     */
    static void waitForWorker(Service service) {
        if (service instanceof IntentService) {
            // An IntentService handles intents on its own looper, which is read from the private
            // field; idling it waits until the queued intents have been handled.
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
        }
        // The main looper is idled afterwards because LocalBroadcastManager delivers on the main
        // thread, so broadcasts sent from the worker reach the receivers only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every service started so far, and those they start, in turn.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so every intent runs once
        // and services started during the loop are picked up too.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // The class comes from the intent's component, so only explicit intents can be run; a
            // null component throws NullPointerException.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(
                    intent.getComponent().getClassName());
            // Destroying each service after its run makes its onDestroy happen, as when a service
            // stops.
            start(cls, intent).destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs started services and delivers broadcasts until done holds, for five seconds at most.
     */
    static void runUntil(BooleanSupplier done) throws Exception {
        // The deadline is 5000 ms. If done never holds, the method returns quietly once the
        // deadline passes, and the caller's asserts decide the outcome.
        long end = System.currentTimeMillis() + 5000;
        runStartedServices();
        while (!done.getAsBoolean() && (System.currentTimeMillis() < end)) {
            // The short sleep gives threads outside the loopers time to queue more work before the
            // next pass.
            Thread.sleep(10);
            runStartedServices();
        }
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps what follows the last dot, so "x.broadcast.PLAYLIST_LOADED" gives
            // "PLAYLIST_LOADED". An action without a dot gives -1 + 1 = 0 and is kept whole, and a
            // null action throws.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }
}
