/*
 * Robolectric checks on small androidx.core.app helpers: a binder stored in a Bundle and read
 * back, a dialog view looked up by id, a notification call, and the core ComponentActivity's
 * lifecycle, extra-data store and key dispatch. Host counts each pass through
 * superDispatchKeyEvent, so the test can see that one dispatched key reaches it exactly once.
 */
package androidx.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Notification;
import android.os.Binder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.TextView;
import androidx.lifecycle.Lifecycle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CoreAppTest {

    public static class Host extends ComponentActivity {
        int passedOn;

        @Override
        public boolean superDispatchKeyEvent(KeyEvent event) {
            passedOn++;
            return super.superDispatchKeyEvent(event);
        }
    }

    /**
     * An empty ExtraData subclass, and getExtraData looks entries up by this class.
     */
    static class Extra extends ComponentActivity.ExtraData {
    }

    @Test
    public void bundleDialogAndNotificationHelpers() {
        Bundle bundle = new Bundle();
        Binder binder = new Binder();
        BundleCompat.putBinder(bundle, "b", binder);
        assertSame(binder, BundleCompat.getBinder(bundle, "b"));

        Dialog dialog = new Dialog(RuntimeEnvironment.getApplication());
        TextView view = new TextView(dialog.getContext());
        view.setId(42);
        dialog.setContentView(view);
        assertSame(view, DialogCompat.requireViewById(dialog, 42));
        // An id with no view in the content makes requireViewById throw rather than return null.
        assertThrows(IllegalArgumentException.class, () -> DialogCompat.requireViewById(dialog, 43));

        Notification notification = new Notification();
        RemoteViews big = new RemoteViews("com.garvitra.android.GarviTra", android.R.layout.simple_list_item_1);
        a7.a(notification, big);
        assertSame(big, notification.bigContentView);
    }

    @Test
    public void activityBaseKeepsLifecycleExtrasAndKeyDispatch() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        // setup() drives the activity through create, start and resume.
        assertEquals(Lifecycle.State.RESUMED, host.getLifecycle().getCurrentState());

        controller.pause().stop();
        controller.saveInstanceState(new Bundle());
        // After pause and stop, the lifecycle sits at CREATED or below. compareTo orders the
        // states so that a lower one is further from running.
        assertTrue(host.getLifecycle().getCurrentState().compareTo(Lifecycle.State.CREATED) <= 0);

        Extra extra = new Extra();
        host.putExtraData(extra);
        assertSame(extra, host.getExtraData(Extra.class));

        // A key-down sent through dispatchKeyEvent must reach the overridden superDispatchKeyEvent
        // once, so passedOn moves from 0 to 1.
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(1, host.passedOn);
    }
}
