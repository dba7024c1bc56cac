/*
 * Covers local notifications. AddLocalNotification schedules an AlarmManager alarm and keeps an
 * entry in the LocalNotifications preferences. The fired alarm posts the notification and removes
 * the entry, and ClearAllLocalNotification cancels whatever is left. Text is passed as Unicode
 * code points.
 */
package com.oblalor.gamesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.oblalor.glads.GladiatorsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GameSystemPushNotesTest
{
	/**
	 * The last code point is above 0xFFFF, so the shown text ends in a surrogate pair.
	 */
	private static final int[] TEXT = { 'F', 'i', 'g', 'h', 't', '!', 0x1F5E1 };

	private GladiatorsActivity m_activity;
	private GameSystemPushNotes m_notes;
	private ShadowAlarmManager m_alarms;
	private ShadowNotificationManager m_notifications;
	private SharedPreferences m_entries;

	@Before
	public void setUp()
	{
		m_activity = TestGame.Start().get();
		m_notes = m_activity.GetGameSystemPushNotes();
		m_alarms = shadowOf((AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE));
		m_notifications = shadowOf((NotificationManager) m_activity.getSystemService(Context.NOTIFICATION_SERVICE));
		m_entries = m_activity.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
	}

	@Test
	public void alarmShowsTheNotificationAndDropsItsEntry() throws Exception
	{
		long now = System.currentTimeMillis();
		// The arguments are the delay in seconds, the text and the badge number. 60 seconds gives
		// a trigger at about now + 60000 ms, with 2000 ms of slack allowed.
		m_notes.AddLocalNotification(60, TEXT, 3);
		ShadowAlarmManager.ScheduledAlarm alarm = m_alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(now + 60000, alarm.getTriggerAtMs(), 2000);
		// The first entry is stored under key 0 and holds the text.
		assertTrue(m_entries.getString("0", "").contains("Fight!"));

		// Firing the alarm posts the notification off the test thread, hence the wait.
		m_alarms.fireAlarm(alarm);
		TestGame.Await(() -> m_notifications.size() == 1);
		Notification notification = m_notifications.getNotification(0);
		assertEquals("Gladiators", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Fight!\uD83D\uDDE1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(3, notification.number);
		assertEquals(GladiatorsActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertFalse(m_entries.contains("0"));
	}

	@Test
	public void clearAllCancelsAlarmsNotificationsAndEntries() throws Exception
	{
		m_notes.AddLocalNotification(60, TEXT, 1);
		// A restarted game keeps the alarms that the one before it scheduled.
		TestGame.Start().get().GetGameSystemPushNotes().AddLocalNotification(120, TEXT, 2);
		// Both game instances write to the same preferences file, so the entries add up to 2.
		assertEquals(2, m_entries.getAll().size());
		m_alarms.fireAlarm(m_alarms.peekNextScheduledAlarm());
		TestGame.Await(() -> m_notifications.size() == 1);
		// Firing the earlier alarm leaves the other one scheduled.
		assertEquals(1, m_alarms.getScheduledAlarms().size());

		m_notes.ClearAllLocalNotification();
		// Clearing also reaches the alarm set by the other instance, as well as the posted
		// notification.
		assertEquals(0, m_alarms.getScheduledAlarms().size());
		assertEquals(0, m_notifications.size());
		assertTrue(m_entries.getAll().isEmpty());
	}
}
