package com.ixtero.aghani.halaturk;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility class for launching activities.
 */
public final class ActivityLauncher {

    /**
     * Launches the given intent through LifecycleAnalytics.
     */
    public static void launchIntent(Activity activity, Intent intent) {
        LifecycleAnalytics.flush();
        LifecycleAnalytics.launch(activity, new IntentLaunchTask(activity, intent));
    }

    /**
     * Launches the class named by the app's package plus the given name: an Activity
     * by Intent, any other class by calling its runIntent(Activity) methods.
     */
    public static void launchByName(Activity activity, String className, String targetName) {
        // The app's package name is prefixed to className, for example "a.b" plus "Player" gives
        // "a.b.Player". targetName is not used.
        String fullClassName = activity.getPackageName() + "." + className;

        try {
            Class<?> targetClass = Class.forName(fullClassName);

            if (Activity.class.isAssignableFrom(targetClass)) {
                // It's an Activity - use normal Intent
                Intent launchIntent = new Intent(activity, targetClass);
                // If the target activity is already in the task, the activities above it are
                // finished instead of a second copy being stacked.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LifecycleAnalytics.flush();
                LifecycleAnalytics.launch(activity, new IntentLaunchTask(activity, launchIntent));
            } else {
                // It's not an Activity - likely implements runIntent(Activity)
                Object instance = targetClass.newInstance();

                // Find and invoke runIntent(Activity) method
                Method[] methods = targetClass.getDeclaredMethods();
                // Every declared method named runIntent is called, in no guaranteed order.
                // Inherited methods are not included.
                for (Method method : methods) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            // Exceptions thrown inside runIntent are swallowed, so the remaining
                            // matches still run.
                            method.invoke(instance, activity);
                        } catch (InvocationTargetException e) {
                            // Ignore
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // An unknown class launches nothing and throws nothing.
        } catch (InstantiationException | IllegalAccessException e) {
            // Ignore
        }
    }
}
