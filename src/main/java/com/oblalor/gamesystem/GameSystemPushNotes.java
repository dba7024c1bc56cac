/*
 * Schedules local notifications as AlarmManager broadcasts to
 * GameSystemLocalNotificationsReceiver. Each pending one is also recorded in a
 * "LocalNotifications" preferences file, keyed by its numeric id, so it can be cancelled later.
 * The context is static: the constructor sets it, and SetContext fills it only while it is null,
 * which lets the static helpers work without an instance. ShowNotification posts a notification
 * that opens the app's launch activity. ClearAllLocalNotification cancels every recorded alarm,
 * removes shown notifications and wipes the record.
 */
package com.oblalor.gamesystem;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.oblalor.utils.UTF32;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class GameSystemPushNotes {
    /**
     * Shared by every static helper here. The constructor always overwrites it, but SetContext
     * never replaces it.
     */
    private static Context m_context = null;
    /**
     * Next candidate id; it starts at 0 for each instance.
     */
    private int m_localPushIDGen = 0;

    GameSystemPushNotes(Activity activity) {
        m_context = activity;
    }

    public void ClearAllLocalNotification() {
        SharedPreferences settings = GetLocalSharedPreferences();
        NotificationManager nc = GetNotificationManager();
        Map<String,?> alarms = settings.getAll();
        Set<String> alarm_ids = alarms.keySet();
        for( String alarm_id:alarm_ids ) {
            try {
                // Keys that fail to parse are skipped by the catch.
                int alarm_int_id = Integer.parseInt(alarm_id);
                RemoveLocalNotification(alarm_int_id);
            }
            catch( Exception ex ) {}
        }
        // Runs after the loop, so shown notifications whose ids are no longer recorded are removed
        // too. The record is wiped last.
        nc.cancelAll();
        UnPersistAll();
    }

    public void AddLocalNotification( int wait_time_seconds, int[] text, int set_badge_num ) {
        // text holds code points; wait_time_seconds is counted from now; set_badge_num becomes the
        // notification's number.
        String message = FromUTF32(text);
        // Used both as the intent action and as the preference key. The action is part of intent
        // matching while extras are not, so each alarm gets its own PendingIntent even with
        // request code 0.
        // Skips ids still kept for alarms that an earlier instance scheduled.
        int id;
        do { id = m_localPushIDGen++; } while (GetLocalSharedPreferences().contains("" + id));
        Intent intent = new Intent(m_context.getApplicationContext(), GameSystemLocalNotificationsReceiver.class);
        intent.setAction("" + id);
        intent.putExtra("message", message);
        intent.putExtra("badge", set_badge_num);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same action.
        PendingIntent sender = PendingIntent.getBroadcast(m_context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = GetAlarmManager();
        Calendar cal = Calendar.getInstance();
        // With 3600 the alarm fires one wall-clock hour from now; RTC_WAKEUP wakes the device for
        // it.
        cal.add(Calendar.SECOND, wait_time_seconds);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
        JSONObject obj = new JSONObject();
        try {
            obj.put("message", message);
            // Stores the relative delay, not the absolute trigger time.
            obj.put("time", wait_time_seconds);
            obj.put("badge", set_badge_num);
        }
        catch( Exception ex ) {
        }
        Persist(id, obj);
    }

    static void SetContext( Context context ) {
        if( m_context==null ) m_context = context;
    }

    /**
     * Static, so it needs only a context. Any exception is swallowed and no notification is shown.
     * Posting with id lets a later notify with the same id replace it, and lets
     * RemoveLocalNotification cancel it.
     */
    static void ShowNotification( Context context, int id, String msg_text, int badge_num ) {
        try {
            String packageName = context.getPackageName();
            Intent startActivityIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // These flags bring an existing task's activity to the front instead of stacking a new
            // copy.
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one content
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String appName = (String) pm.getApplicationLabel(ai);
            int iconId = ai.icon;
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(appName);
            builder.setContentText(msg_text);
            builder.setSmallIcon(iconId);
            builder.setLargeIcon(largeIcon);
            builder.setTicker(msg_text);
            builder.setAutoCancel(true);
            builder.setNumber(badge_num);
            builder.setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS );
            builder.setContentIntent(pendingIntent);
            NotificationManager nc = GetNotificationManager();
            nc.notify(id, builder.build());
        } catch (Exception ex) {
        }
    }

    private void RemoveLocalNotification(int id) {
        // Rebuilds the same component and action used in AddLocalNotification so the PendingIntent
        // matches the scheduled alarm without the extras. The preference entry is not touched
        // here.
        Intent intent = new Intent(m_context.getApplicationContext(), GameSystemLocalNotificationsReceiver.class);
        intent.setAction(""+id);
        PendingIntent pi = PendingIntent.getBroadcast(m_context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = GetAlarmManager();
        NotificationManager nc = GetNotificationManager();
        am.cancel(pi);
        try {
        nc.cancel(id);
        }
        catch( Exception ex ) {
        }
    }

    private static void Persist( int id, JSONObject args ) {
        SharedPreferences sp = GetLocalSharedPreferences();
        SharedPreferences.Editor ed = sp.edit();
        ed.putString( ""+id, args.toString() );
        // apply() writes asynchronously and does not wait for the write to reach disk.
        ed.apply();
    }

    public static void UnPersist( int id ) {
        SharedPreferences sp = GetLocalSharedPreferences();
        SharedPreferences.Editor ed = sp.edit();
        ed.remove( ""+id );
        ed.apply();
    }

    private static void UnPersistAll() {
        SharedPreferences sp = GetLocalSharedPreferences();
        SharedPreferences.Editor ed = sp.edit();
        ed.clear();
        ed.apply();
    }

    private static SharedPreferences GetLocalSharedPreferences() { return m_context.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE); }
    private static NotificationManager GetNotificationManager() { return (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE); }
    private static AlarmManager GetAlarmManager() { return (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE); }

    private String FromUTF32(int[] codePoints) {
        // Boxes each code point because UTF32.fromUTF32 takes Integer[].
        Integer[] result = new Integer[codePoints.length];
        for(int i = 0; i < codePoints.length; i++) result[i] = codePoints[i];
        return UTF32.fromUTF32(result);
    }
}
