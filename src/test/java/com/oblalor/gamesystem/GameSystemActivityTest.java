/*
 * Robolectric tests of the game activity's device hooks: accelerometer handling, URL and home
 * intents, and the Facebook login helper. Each test starts the game through TestGame.Start and
 * checks shadows of the system services and of the started intents.
 */
package com.oblalor.gamesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.oblalor.glads.GladiatorsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class GameSystemActivityTest
{
	@Test
	public void accelerometerSplitsGravityAndRemapsToTheScreen()
	{
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		ActivityController<GladiatorsActivity> controller = TestGame.Start();
		GladiatorsActivity activity = controller.get();

		activity.SenEnable(1);
		assertTrue(sensors.hasListener(activity, accelerometer));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.81f }).build());
		// The expected values fit a low-pass split in which gravity keeps 0.8 of its old value and
		// takes 0.2 of the reading. That gives 0.2 × 9.81 = 1.962, and acceleration is the rest,
		// 9.81 − 1.962 = 7.848. Gravity is reported with its sign flipped.
		assertEquals(-1.962f, activity.SenGetGZ(), 1e-4);
		assertEquals(7.848f, activity.SenGetAZ(), 1e-4);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.81f }).build());
		// The same reading again moves gravity to 0.8 × 1.962 + 0.2 × 9.81 = 3.5316.
		assertEquals(-3.5316f, activity.SenGetGZ(), 1e-4);

		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 0 }).build());
		// At 90° the reading (1, 2) splits into gravity (0.2, 0.4) and acceleration (0.8, 1.6).
		// Screen axes are (−y, x), so acceleration becomes (−1.6, 0.8), and gravity again takes
		// the opposite sign, (0.4, −0.2).
		assertEquals(-1.6f, activity.SenGetAX(), 1e-4);
		assertEquals(0.8f, activity.SenGetAY(), 1e-4);
		assertEquals(0.4f, activity.SenGetGX(), 1e-4);
		assertEquals(-0.2f, activity.SenGetGY(), 1e-4);

		// Pausing drops the listener and resuming adds it back while the sensor is enabled. After
		// SenEnable(0), a pause and resume leave it off.
		controller.pause();
		assertFalse(sensors.hasListener(activity));
		controller.resume();
		assertTrue(sensors.hasListener(activity, accelerometer));
		activity.SenEnable(0);
		assertFalse(sensors.hasListener(activity));
		controller.pause().resume();
		assertFalse(sensors.hasListener(activity));
	}

	@Test
	public void openUrlAndGoHomeStartTheirIntents()
	{
		GladiatorsActivity activity = TestGame.Start().get();
		activity.OpenURL("https://example.com/news");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/news", view.getDataString());

		activity.GoHome();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// Going home starts the launcher in a new task and leaves the game activity running.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void facebookHelperOpensTheSdkLogin()
	{
		GladiatorsActivity activity = TestGame.Start().get();
		GameSystemFacebook facebook = new GameSystemFacebook(activity);
		facebook.onCreate(null);
		facebook.onResume();
		facebook.onClick();
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());

		Robolectric.buildActivity(com.facebook.LoginActivity.class, login).setup();
		assertTrue(ShadowLog.getLogsForTag("GameSystemFacebook").stream().anyMatch(item -> item.msg.startsWith("session state: ")));
	}
}
