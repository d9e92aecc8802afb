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
public final class BundleCompat {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private BundleCompat() {}

    /**
     * Returns the IBinder value associated with the given key, or null if
     * no mapping of the desired type exists for the given key or a null
     * value is explicitly associated with the key.
     *
     * @param key The key of the desired mapping
     * @return an IBinder value, or null
     */
    @Nullable
    public static IBinder getBinder(@NonNull Bundle in, @Nullable String key) {
        // Picks the public platform call when available; the reflective path is used only on older
        // devices.
        if (Build.VERSION.SDK_INT >= 18) {
            return in.getBinder(key);
        } else {
            return BundleCompatBaseImpl.getBinder(in, key);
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
    public static void putBinder(@NonNull Bundle in, @Nullable String key,
            @Nullable IBinder binder) {
        if (Build.VERSION.SDK_INT >= 18) {
            in.putBinder(key, binder);
        } else {
            BundleCompatBaseImpl.putBinder(in, key, binder);
        }
    }

    /**
     * Reflection-based fallback used below API level 18.
     */
    static class BundleCompatBaseImpl {
        private static final String TAG = "BundleCompatBaseImpl";

        /**
         * Caches the reflected getIBinder method; it is null until found, or after a failed call.
         */
        private static Method sGetIBinderMethod;
        /**
         * Records that the getIBinder lookup has already run, whether or not it succeeded, so a
         * missing method is not searched for again.
         */
        private static boolean sGetIBinderMethodFetched;

        /**
         * These two mirror the two above for putIBinder.
         */
        private static Method sPutIBinderMethod;
        private static boolean sPutIBinderMethodFetched;

        private BundleCompatBaseImpl() {
            // This class is not instantiable.
        }

        public static IBinder getBinder(Bundle in, String key) {
            if (!sGetIBinderMethodFetched) {
                try {
                    Class<?> clazz = Bundle.class;
                    sGetIBinderMethod = clazz.getMethod("getIBinder", String.class);
                    sGetIBinderMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {

                }
                // Set even when getMethod threw, so a failed lookup is attempted only once.
                sGetIBinderMethodFetched = true;
            }
            if (sGetIBinderMethod != null) {
                try {
                    return (IBinder) sGetIBinderMethod.invoke(in, key);
                } catch (InvocationTargetException | IllegalAccessException
                        | IllegalArgumentException e) {

                    // Dropping the method makes every later read on this path return null without
                    // invoking it again.
                    sGetIBinderMethod = null;
                }
            }
            // Reached when the method was never found or an earlier call failed.
            return null;
        }

        public static void putBinder(Bundle in, String key, IBinder value) {
            if (!sPutIBinderMethodFetched) {
                try {
                    Class<?> clazz = Bundle.class;
                    Class<?>[] params = new Class[2];
                    params[0] = String.class;
                    params[1] = IBinder.class;
                    sPutIBinderMethod = clazz.getMethod("putIBinder", params);
                    sPutIBinderMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {

                }
                // Like sGetIBinderMethodFetched, marks the putIBinder lookup as done regardless of its
                // outcome.
                sPutIBinderMethodFetched = true;
            }
            if (sPutIBinderMethod != null) {
                try {
                    sPutIBinderMethod.invoke(in, key, value);
                } catch (InvocationTargetException | IllegalAccessException
                        | IllegalArgumentException e) {

                    // After a failure the value is not stored, and every later write is skipped
                    // silently.
                    sPutIBinderMethod = null;
                }
            }
        }
    }
}
