package com.garvitra.android.GarviTra.Utility;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.RMApplication;

import java.util.TimeZone;

/**
 * Static helpers shared by the screens, services and receivers.
 */
public final class RosterHelper {
    private static int notificationId = 1000;

    private RosterHelper() {
    }

    /** Sets the theme chosen in pref RMTheme ("1" dark, else light); call before super.onCreate. */
    public static void applyTheme(Context context) {
        String theme = PreferenceManager.getDefaultSharedPreferences(context).getString("RMTheme", "0");
        context.setTheme("1".equals(theme) ? R.style.RMTheme_Dark : R.style.RMTheme_Light);
    }

    /**
     * The Java time-zone id of an airport row: its `timezone` column when Java knows it, else a
     * fixed offset from `utc_offset` (hours), else "".
     */
    public static String getTimezoneId(Cursor airport) {
        String tz = airport.getString(airport.getColumnIndexOrThrow("timezone"));
        if (tz != null && !tz.isEmpty() && TimeZone.getTimeZone(tz).getID().equals(tz)) {
            return tz;
        }
        String offset = airport.getString(airport.getColumnIndexOrThrow("utc_offset"));
        if (offset == null || offset.trim().isEmpty()) {
            return "";
        }
        try {
            int minutes = Math.round(Float.parseFloat(offset.trim()) * 60);
            return String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** True when url is on the crew portal's host (or a subdomain of it, "www." aside): only those pages may reach an importer's bridge. */
    public static boolean isPortalPage(String portalUrl, String url) {
        String host = Uri.parse(url).getHost(), portalHost = Uri.parse(portalUrl.replaceFirst("//www\\.", "//")).getHost();
        return host != null && portalHost != null && ("." + host).endsWith("." + portalHost);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Shows a toast from any thread. */
    public static void showToast(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show());
    }

    /**
     * Posts a notification on the app's channel that opens the given intent; it sounds only when
     * alert is set and it is within the notify hours.
     */
    public static void showNotification(Context context, String title, String msg, Intent intent,
                                        boolean alert, boolean withinNotifyHours) {
        int id = notificationId++;
        PendingIntent pi = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, RMApplication.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pi)
                .setAutoCancel(true);
        if (alert && withinNotifyHours) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL).setPriority(NotificationCompat.PRIORITY_HIGH);
        } else {
            builder.setOnlyAlertOnce(true);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    /** Opens the user's mail app with the message and, when given, an attachment. */
    public static void sendEmail(Context context, String[] to, String subject, String body, Uri attachment) {
        Intent intent = new Intent(attachment == null ? Intent.ACTION_SENDTO : Intent.ACTION_SEND);
        if (attachment == null) {
            intent.setData(Uri.parse("mailto:"));
        } else {
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(Intent.createChooser(intent, subject)
                    .addFlags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            showToast(context, "No email app found");
        }
    }

    /**
     * Starts a service: a JobIntentService is enqueued (background starts are refused from
     * Android O on), any other service is started.
     */
    @SuppressWarnings("unchecked")
    public static void startServiceCompat(Context context, Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            Class<?> cls = component == null ? null : Class.forName(component.getClassName());
            if (cls != null && JobIntentService.class.isAssignableFrom(cls)) {
                JobIntentService.enqueueWork(context, (Class<? extends JobIntentService>) cls, cls.getName().hashCode(), intent);
                return;
            }
        } catch (ClassNotFoundException e) {
            // not a class of this app: start it plainly
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Whether changes to the default duty times call for a re-import: only when an airline roster
     * system (pref `ars`) supplies the duties.
     */
    public static boolean isAlwaysEnabled(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context).getString("ars", "").isEmpty();
    }
}
