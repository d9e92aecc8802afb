/* Stand-in for AndroidX's KeyEventDispatcher (with its Component as a_2) under the names b1_2 uses. */
package androidx.core.view;

import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

public class q0_2 {
    public static boolean d(View root, KeyEvent event) {
        return KeyEventDispatcher.dispatchBeforeHierarchy(root, event);
    }

    public static boolean e(a_2 component, View root, Window.Callback callback, KeyEvent event) {
        return KeyEventDispatcher.dispatchKeyEvent(component, root, callback, event);
    }

    public interface a_2 extends KeyEventDispatcher.Component {
        boolean g(KeyEvent event);

        @Override
        default boolean superDispatchKeyEvent(KeyEvent event) {
            return g(event);
        }
    }
}
