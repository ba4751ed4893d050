/*
 * Schedules a daily wake-up broadcast through AlarmManager and, when it arrives, posts a
 * notification that opens MainActivity. setAlarm and cancelAlarm both get their PendingIntent from
 * pendingIntent, so the intents match and cancel removes what setAlarm scheduled. onReceive
 * handles that broadcast.
 */
package com.elvadex.karditravel;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

/**
 * 晨呼: a daily alarm at the chosen time; when it fires the user gets a notification.
 */
public class Alarm extends BroadcastReceiver {
    /**
     * A fixed id, so each firing replaces the earlier notification instead of adding another.
     */
    private static final int NOTIFY_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        // Tapping the notification opens MainActivity, and setAutoCancel removes the notification
        // at the same time.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_face_white_24dp)
                .setContentTitle("晨呼")
                .setContentText("早安！該起床準備出發了")
                .setContentIntent(open)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFY_ID, builder.build());
    }

    /**
     * Every day at hour:minute, starting with the next such time.
     */
    public void setAlarm(Context context, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Example: at 08:30, asking for 07:00 gives today at 07:00, which has passed, so it moves
        // to tomorrow. Asking for the current minute also moves, because the seconds are zeroed.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the wall-clock time. A second setAlarm with the same
        // PendingIntent replaces the earlier schedule rather than adding one.
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent(context));
    }

    public void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent(context));
    }

    private PendingIntent pendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, Alarm.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
