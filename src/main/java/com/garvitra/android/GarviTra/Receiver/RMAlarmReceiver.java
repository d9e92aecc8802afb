package com.garvitra.android.GarviTra.Receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.garvitra.android.GarviTra.Activity.RosterViewActivity;
import com.garvitra.android.GarviTra.Job.SetupAlarmJob;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.RMApplication;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

/**
 * Target of a duty's alert alarm (set by SetupAlarmJob and the alarm services, extras roster_id,
 * alert_type, title, note, msg). Shows the alert as a notification whose tap opens the duty in
 * RosterViewActivity's alert mode, then arms the duty's next alert: each run arms only one alert
 * per duty.
 */
public class RMAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        long rosterId = intent.getLongExtra("roster_id", 0);
        // An alarm without a duty has nothing to show or re-arm.
        if (rosterId == 0) return;
        String alertType = intent.getStringExtra("alert_type");
        String title = text(intent.getCharSequenceExtra("title"));
        String note = text(intent.getCharSequenceExtra("note"));
        String msg = text(intent.getCharSequenceExtra("msg"));

        boolean show = true;
        if ("arr_notif".equals(alertType)) {
            // The arrival alert follows the duty's own choice (notif row, 1 yes, -1 no), and
            // takes its texts from that row when the alarm carries none.
            RosterDatabaseAdapter db = new RosterDatabaseAdapter(appContext);
            db.open();
            Cursor notif = db.getNotifForRoster(rosterId, "arr_notif");
            if (notif != null) {
                if (notif.getInt(notif.getColumnIndexOrThrow("notif_enabled")) == -1) {
                    show = false;
                } else if (msg == null) {
                    note = notif.getString(notif.getColumnIndexOrThrow("notif_note"));
                    msg = notif.getString(notif.getColumnIndexOrThrow("notif_msg"));
                    if (title == null) title = notif.getString(notif.getColumnIndexOrThrow("notif_title"));
                }
                notif.close();
            }
            db.closeAll();
        }

        // An alert with no message has nothing to say.
        if (show && msg != null && !msg.equals("")) {
            // One notification per duty: its next alert replaces it.
            int notificationId = (int) rosterId;
            Intent view = new Intent(appContext, RosterViewActivity.class);
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            view.putExtra("roster_id", rosterId);
            view.putExtra("alert_type", alertType);
            view.putExtra("title", title);
            view.putExtra("msg", msg);
            view.putExtra("notification_id", notificationId);
            PendingIntent pi = PendingIntent.getActivity(appContext, notificationId, view,
                    Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, RMApplication.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(note != null ? note : msg)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
        }

        // Arm the duty's next alert.
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putLong("roster_id", rosterId);
        SetupAlarmJob.scheduleImmediate(extras);
    }

    private static String text(CharSequence value) {
        return value == null ? null : value.toString();
    }
}
