/*
 * Assigns the given RemoteViews to the notification's bigContentView field, replacing any earlier
 * value.
 */
package androidx.core.app;

import android.app.Notification;
import android.widget.RemoteViews;

public final class a7 {
    public static void a(Notification notification, RemoteViews remoteViews) {
        notification.bigContentView = remoteViews;
    }
}
