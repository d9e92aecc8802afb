/*
 * Activity base that owns a lifecycle registry, returned by a(), and moves it to CREATED before
 * instance state is saved. Key events are first offered to q0_2.d on the decor view. If that
 * returns true the event is consumed. Otherwise q0_2.e receives this activity, which as a q0_2.a_2
 * exposes g for the default Activity dispatch. The activity also keeps at most one a_2 object per
 * runtime class, stored by w and read by v.
 */
package androidx.core.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Base activity that owns a lifecycle registry and routes key events
 * through {@link androidx.core.view.q0_2}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class b1_2 extends Activity implements androidx.lifecycle.p_2, androidx.core.view.q0_2.a_2 {
    /**
     * p maps each stored object's exact runtime class to that object.
     */
    private androidx.collection.i_2<Class<? extends a_2>, a_2> p = new androidx.collection.i_2<>();
    /**
     * q is the lifecycle registry, created with this activity as its owner.
     */
    private androidx.lifecycle.q_2 q = new androidx.lifecycle.q_2(this);

    public b1_2() {}

    @NonNull
    @Override
    public androidx.lifecycle.l_2 a() {
        // Always returns the same registry instance, q.
        return q;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View decorView = getWindow().getDecorView();
        // The decor view is checked for null before q0_2.d is called; a true result ends dispatch
        // here.
        if (decorView != null && androidx.core.view.q0_2.d(decorView, event)) {
            return true;
        }
        // this is passed twice, once as the activity and once as the q0_2.a_2 whose g performs the
        // plain Activity dispatch.
        return androidx.core.view.q0_2.e(this, decorView, this, event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        View decorView = getWindow().getDecorView();
        if (decorView != null && androidx.core.view.q0_2.d(decorView, event)) {
            return true;
        }
        // Unlike dispatchKeyEvent, shortcuts not consumed by q0_2.d go straight to the Activity
        // default, without q0_2.e.
        return super.dispatchKeyShortcutEvent(event);
    }


    /**
     * Dispatches the key event through the default {@link Activity} handling.
     * @param event The key event.
     * @return whether any action was performed
     */
    @Override
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public boolean g(KeyEvent event) {
        // Calls super directly, so the overridden dispatchKeyEvent above is bypassed.
        return super.dispatchKeyEvent(event);
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.lifecycle.a0_2.g(this);
    }

    @CallSuper
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The registry reaches CREATED before super.onSaveInstanceState runs, so the state change
        // comes first.
        q.l(androidx.lifecycle.l_2.c_2.CREATED);
        super.onSaveInstanceState(outState);
    }



    /**
     * Retrieve a static data object associated with this Activity instance.
     *
     * @see #w(a_2)
     *
     * @param extraDataClass The class of the data that is stored
     * @param <T> The type of the data that is returned
     * @return The extra data object or null if none was associated with this class.
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public <T extends a_2> T v(Class<T> extraDataClass) {
        // Matching uses the exact class key, so an object stored as a subclass is not found under
        // its parent class. The result is null when nothing is stored.
        return (T) p.get(extraDataClass);
    }

    /**
     * Put a static data object associated with this Activity instance.  If data was previously
     * associated with this Class, it will be overwritten.
     *
     * @see #v(Class)
     *
     * @param data The data to store.
     */
    @Deprecated
    @SuppressWarnings("ObjectEquality")
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public void w(a_2 data) {
        // The key is the runtime class, not the declared type, and a second object of the same
        // class replaces the first. A null argument throws NullPointerException from getClass.
        p.put(data.getClass(), data);
    }

    /**
     * A class which acts as "root" class to limit the type which can be stored and provide
     * a unified API over the stored objects.
     */
    @Deprecated
    @SuppressWarnings("WeakerAccess")
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public static class a_2 {

    }
}
