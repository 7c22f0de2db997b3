/*
 * Acts as the system's service dispatcher under Robolectric. dispatch drains the intents the app
 * has started and creates each service class once, keyed by class name. It then hands each intent
 * over through startCommand with a rising start id. runUntil alternates dispatch with main-looper
 * idling until a condition holds. bindable registers a service's binder for bindService and marks
 * the class so that its bind intents are not taken for starts, so it has to be called before
 * dispatch meets those intents.
 */
package com.vellalia.animalsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the services that the app starts: it creates each service once and
 * hands it each intent it is started with. An IntentService handles them on its own thread.
 */
final class ServiceRunner {

    private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();
    private final Set<String> bindable = new HashSet<>();
    /**
     * This counter is shared by all services and raised before each start, so the first start id
     * is 1 and no two are equal.
     */
    private int startId;

    /** Starts the services that the app has asked for since the last call. */
    void dispatch() {
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so the loop ends once the
        // queue is empty and no intent is started twice.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            // Robolectric lists a bind among the starts: for a bindable service, only an intent
            // with an action is a start.
            if (!bindable.contains(name) || (intent.getAction() != null)) {
                controller(name).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Runs started services and the main looper until the condition holds, for ten seconds at most. */
    void runUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // A service started while the main looper ran in the last round is dispatched at the
            // start of the next one.
            dispatch();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested before the deadline, so a condition that holds on the last
            // round still passes.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep gives IntentService worker threads time to finish work whose
                // results show up only on a later round.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app bind the service, as it binds it on a device. */
    void bindable(ComponentName component) {
        bindable.add(component.getClassName());
        // onBind receives an intent that carries only the component. The binder it returns is what
        // the app gets from bindService.
        final IBinder binder = controller(component.getClassName()).get().onBind(new Intent().setComponent(component));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, binder);
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        // computeIfAbsent creates each service once, so every later start reaches the same
        // instance, whose onCreate has already run.
        return controllers.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }
}
