/*
 * Each call names a static field by its exact declared name, so renaming one in the SDK makes
 * getDeclaredField throw NoSuchFieldException and fails every test's setUp.
 */
package com.elderex.indoorlocation;

import com.elderex.beacon.notifier.BeaconRangeNotifier;
import com.elderex.obfuscated.IndoorLocationManager;
import com.elderex.obfuscated.MotionDetector;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from one test to the next, where each test has a new
 * application: this clears the SDK's singletons, as a new process would.
 */
final class Singletons {

    static void clear() throws ReflectiveOperationException {
        clear(IndoorLocationManager.class, "instance");
        clear(ElderexIndoorLocationManager.class, "instance");
        clear(ElderexMap.class, "instance");
        clear(ElderexIndoorLocationSDK.class, "implementation");
        clear(ElderexIndoorLocationSDK.class, "instance");
        clear(com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK.class, "instance");
        clear(MotionDetector.class, "instance");
        clear(BeaconRangeNotifier.class, "instance");
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        // setAccessible lets the write reach a non-public field.
        field.setAccessible(true);
        // A null target works only for static fields; an instance field would throw
        // NullPointerException here.
        field.set(null, null);
    }
}
