/*
 * Schedules and cancels a repeating wakeup broadcast with the action "exist_message", sent every
 * Util.ExistPeriod milliseconds of elapsed time.
 */
package com.pelvevan.transmitter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ExistMessageAlarm {

    public void setAlarm(Context context)
    {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("exist_message");
        // The first broadcast is due at once, since the start time is the current elapsed time.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        //set periodic wakeup alarm
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        						SystemClock.elapsedRealtime(),
        						Util.ExistPeriod,
        						pi);
    }

    public void cancelAlarm(Context context)
    {
      Intent intent = new Intent("exist_message");
      // Cancelling works only because this PendingIntent equals the one set (same action, request
      // code 0).
      PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

      AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(sender);
    }

}
