/*
 * Test harness that wires the app's two bound services into Robolectric's application shadow,
 * launches Audio74269 and drains started services by hand. Tests build one AppHost, call start()
 * or run() after actions that start services, and inspect the service instances it holds. Between
 * service runs it idles the main looper, so broadcasts and posted work arrive before the next
 * start request is taken.
 */
package com.ixtero.aghani.halaturk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Runs the app under Robolectric as a device would: the bound services are created and their
 * binders registered, and each service that the app starts is run with its intent.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests inspect these same instances, because binds return their binders and start commands
     * are fed to them.
     */
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService =
            Robolectric.buildService(AudioCacheService.class).create().get();
    ActivityController<Audio74269> controller;

    AppHost() throws Exception {
        // ActionBarSherlock keeps share histories in a static map that outlives each test's app
        final Field registry = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
                .getDeclaredField("sDataModelRegistry");
        registry.setAccessible(true);
        ((Map<?, ?>) registry.get(null)).clear();
        // A bindService call with an equal intent gets this component and binder, so the activity
        // binds to audioService itself.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.ixtero.aghani.halaturk.audio.action.START", null, app,
                        AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * The launcher activity created, started, resumed and shown, with the services it starts run.
     */
    Audio74269 start() {
        controller = Robolectric.buildActivity(Audio74269.class).setup();
        run();
        return controller.get();
    }

    /**
     * Runs every service start request until none is left, delivering the broadcasts between.
     */
    void run() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            final String action = intent.getAction();
            // Robolectric lists the app's bindService intents among the started services
            if (name.equals(AudioService.class.getName())) {
                // This START intent is the bind intent registered in the constructor, so it is
                // skipped; other actions are delivered as start id 1.
                if (!"com.ixtero.aghani.halaturk.audio.action.START".equals(action)) {
                    audioService.onStartCommand(intent, 0, 1);
                }
            } else if (name.equals(AudioCacheService.class.getName())) {
                // A cache intent without an action is the bind intent, so only intents that carry
                // an action are delivered.
                if (action != null) cacheService.onStartCommand(intent, 0, 1);
            } else {
                // Any other component is taken to be an IntentService and is created, run once
                // synchronously and destroyed.
                runIntentService(name, intent);
            }
            // Idling after each start lets its broadcasts reach receivers that may start more
            // services, which the loop then picks up.
            idle();
        }
    }

    private static void runIntentService(String name, Intent intent) {
        try {
            final Class<? extends IntentService> type =
                    Class.forName(name).asSubclass(IntentService.class);
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The activity's options menu as the window built it (ActionBarSherlock wraps it).
     */
    Menu optionsMenu() {
        // The options panel state is reached by reflection, and its menu field holds the built
        // menu.
        final Object panel = ReflectionHelpers.callInstanceMethod(controller.get().getWindow(),
                "getPanelState", ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
