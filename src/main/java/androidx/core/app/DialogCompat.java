/*
 * Looks up a view by id inside a Dialog and guarantees a non-null result. On API 28 and above the
 * platform requireViewById does this. On older versions a null from findViewById becomes an
 * IllegalArgumentException.
 */
package androidx.core.app;

import android.app.Dialog;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Helper for accessing features in {@link Dialog}.
 */
public class DialogCompat {
    private DialogCompat() {
    }

    /**
     * Finds a view that was identified by the id attribute from the XML that
     * was processed in an existing Dialog.
     * @param dialog The Dialog that contains the view.
     * @param id The view's identifier.
     * @return The view.
     * @throws IllegalArgumentException if the ID does not refer to a View in the window.
     * @see Dialog#requireViewById(int)
     */
    @NonNull
    public static View requireViewById(@NonNull Dialog dialog, int id) {
        // Both branches end the same way for callers: they get a view or an exception, never null.
        if (Build.VERSION.SDK_INT >= 28) {
            return dialog.requireViewById(id);
        } else {
            View view = dialog.findViewById(id);
            // findViewById returns null for an unknown id, so the check turns that into the same
            // exception type used by the newer call.
            if (view == null) {
                throw new IllegalArgumentException("ID does not reference a View inside this"
                        + " Dialog");
            }
            return view;
        }
    }
}
