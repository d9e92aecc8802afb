/*
 * Reads and writes IBinder values in a Bundle. On API 18 and above it calls the platform getBinder
 * and putBinder. Below that it uses the nested helper, which finds Bundle's getIBinder or
 * putIBinder by reflection. The helper looks each method up once, caches it in a static field and
 * sets a flag so the lookup never runs again. If the lookup fails or a call throws, the cached
 * method stays null, so from then on reads return null and writes do nothing.
 */
package androidx.core.app;

import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper for accessing binder values in {@link Bundle}s in a backwards compatible fashion.
 */
public final class a1_2 {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private a1_2() {}

    /**
     * Returns the IBinder value associated with the given key, or null if
     * no mapping of the desired type exists for the given key or a null
     * value is explicitly associated with the key.
     *
     * @param key The key of the desired mapping
     * @return an IBinder value, or null
     */
    @Nullable
    public static IBinder a(@NonNull Bundle in, @Nullable String key) {
        // Picks the public platform call when available; the reflective path is used only on older
        // devices.
        if (Build.VERSION.SDK_INT >= 18) {
            return in.getBinder(key);
        } else {
            return a_2.a(in, key);
        }
    }

    /**
     * Inserts an IBinder value into the mapping of this Bundle, replacing
     * any existing value for the given key.  Either key or value may be
     * null.
     *
     * @param key    a String, or null
     * @param binder an IBinder object, or null
     */
    public static void b(@NonNull Bundle in, @Nullable String key,
            @Nullable IBinder binder) {
        if (Build.VERSION.SDK_INT >= 18) {
            in.putBinder(key, binder);
        } else {
            a_2.b(in, key, binder);
        }
    }

    /**
     * Reflection-based fallback used below API level 18.
     */
    static class a_2 {
        private static final String a = "BundleCompatBaseImpl";

        /**
         * b caches the reflected getIBinder method; it is null until found, or after a failed
         * call.
         */
        private static Method b;
        /**
         * c records that the getIBinder lookup has already run, whether or not it succeeded, so a
         * missing method is not searched for again.
         */
        private static boolean c;

        /**
         * d and e mirror b and c for putIBinder.
         */
        private static Method d;
        private static boolean e;

        private a_2() {
            // This class is not instantiable.
        }

        public static IBinder a(Bundle in, String key) {
            if (!c) {
                try {
                    Class<?> clazz = Bundle.class;
                    b = clazz.getMethod("getIBinder", String.class);
                    b.setAccessible(true);
                } catch (NoSuchMethodException e) {

                }
                // Set even when getMethod threw, so a failed lookup is attempted only once.
                c = true;
            }
            if (b != null) {
                try {
                    return (IBinder) b.invoke(in, key);
                } catch (InvocationTargetException | IllegalAccessException
                        | IllegalArgumentException e) {

                    // Dropping the method makes every later read on this path return null without
                    // invoking it again.
                    b = null;
                }
            }
            // Reached when the method was never found or an earlier call failed.
            return null;
        }

        public static void b(Bundle in, String key, IBinder value) {
            if (!e) {
                try {
                    Class<?> clazz = Bundle.class;
                    Class<?>[] params = new Class[2];
                    params[0] = String.class;
                    params[1] = IBinder.class;
                    d = clazz.getMethod("putIBinder", params);
                    d.setAccessible(true);
                } catch (NoSuchMethodException e) {

                }
                // Like c, marks the putIBinder lookup as done regardless of its outcome.
                e = true;
            }
            if (d != null) {
                try {
                    d.invoke(in, key, value);
                } catch (InvocationTargetException | IllegalAccessException
                        | IllegalArgumentException e) {

                    // After a failure the value is not stored, and every later write is skipped
                    // silently.
                    d = null;
                }
            }
        }
    }
}
