/*
 * Shows a scheduled local notification when its alarm fires, then calls UnPersist with that alarm
 * id.
 */
package com.oblalor.gamesystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GameSystemLocalNotificationsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GameSystemPushNotes.SetContext(context);
        // The alarm id arrives as the intent action string; a non-numeric action throws
        // NumberFormatException.
        int alarmID = Integer.parseInt(intent.getAction());
        String message = intent.getStringExtra("message");
        int badge = intent.getIntExtra("badge", 0);

        GameSystemPushNotes.ShowNotification(context, alarmID, message, badge);
        GameSystemPushNotes.UnPersist(alarmID);
    }

}
