/*
 * Activity base that owns a lifecycle registry, returned by getLifecycle(), and moves it to CREATED
 * before instance state is saved. Key events are first offered to
 * KeyEventDispatcher.dispatchBeforeHierarchy on the decor view. If that returns true the event is
 * consumed. Otherwise KeyEventDispatcher.dispatchKeyEvent receives this activity, which as a
 * KeyEventDispatcher.Component exposes superDispatchKeyEvent for the default Activity dispatch. The
 * activity also keeps at most one ExtraData object per runtime class, stored by putExtraData and
 * read by getExtraData.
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
import androidx.collection.SimpleArrayMap;
import androidx.core.view.KeyEventDispatcher;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ReportFragment;

/**
 * Base activity that owns a lifecycle registry and routes key events
 * through {@link KeyEventDispatcher}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ComponentActivity extends Activity implements LifecycleOwner, KeyEventDispatcher.Component {
    /**
     * mExtraDataMap maps each stored object's exact runtime class to that object.
     */
    private SimpleArrayMap<Class<? extends ExtraData>, ExtraData> mExtraDataMap = new SimpleArrayMap<>();
    /**
     * mLifecycleRegistry is the lifecycle registry, created with this activity as its owner.
     */
    private LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);

    public ComponentActivity() {}

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        // Always returns the same registry instance, mLifecycleRegistry.
        return mLifecycleRegistry;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View decorView = getWindow().getDecorView();
        // The decor view is checked for null before dispatchBeforeHierarchy is called; a true
        // result ends dispatch here.
        if (decorView != null && KeyEventDispatcher.dispatchBeforeHierarchy(decorView, event)) {
            return true;
        }
        // this is passed twice, once as the Component whose superDispatchKeyEvent performs the
        // plain Activity dispatch and once as the window callback.
        return KeyEventDispatcher.dispatchKeyEvent(this, decorView, this, event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        View decorView = getWindow().getDecorView();
        if (decorView != null && KeyEventDispatcher.dispatchBeforeHierarchy(decorView, event)) {
            return true;
        }
        // Unlike dispatchKeyEvent, shortcuts not consumed by dispatchBeforeHierarchy go straight to
        // the Activity default, without KeyEventDispatcher.dispatchKeyEvent.
        return super.dispatchKeyShortcutEvent(event);
    }


    /**
     * Dispatches the key event through the default {@link Activity} handling.
     * @param event The key event.
     * @return whether any action was performed
     */
    @Override
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public boolean superDispatchKeyEvent(KeyEvent event) {
        // Calls super directly, so the overridden dispatchKeyEvent above is bypassed.
        return super.dispatchKeyEvent(event);
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReportFragment.injectIfNeededIn(this);
    }

    @CallSuper
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The registry reaches CREATED before super.onSaveInstanceState runs, so the state change
        // comes first.
        mLifecycleRegistry.markState(Lifecycle.State.CREATED);
        super.onSaveInstanceState(outState);
    }



    /**
     * Retrieve a static data object associated with this Activity instance.
     *
     * @see #putExtraData(ExtraData)
     *
     * @param extraDataClass The class of the data that is stored
     * @param <T> The type of the data that is returned
     * @return The extra data object or null if none was associated with this class.
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public <T extends ExtraData> T getExtraData(Class<T> extraDataClass) {
        // Matching uses the exact class key, so an object stored as a subclass is not found under
        // its parent class. The result is null when nothing is stored.
        return (T) mExtraDataMap.get(extraDataClass);
    }

    /**
     * Put a static data object associated with this Activity instance.  If data was previously
     * associated with this Class, it will be overwritten.
     *
     * @see #getExtraData(Class)
     *
     * @param data The data to store.
     */
    @Deprecated
    @SuppressWarnings("ObjectEquality")
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public void putExtraData(ExtraData data) {
        // The key is the runtime class, not the declared type, and a second object of the same
        // class replaces the first. A null argument throws NullPointerException from getClass.
        mExtraDataMap.put(data.getClass(), data);
    }

    /**
     * A class which acts as "root" class to limit the type which can be stored and provide
     * a unified API over the stored objects.
     */
    @Deprecated
    @SuppressWarnings("WeakerAccess")
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public static class ExtraData {

    }
}
