package com.oblalor.gamesystem;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.oblalor.glads.GladiatorsActivity;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game from its launcher intent, as Android does, and waits for its threads.
 */
public final class TestGame
{
	static ActivityController<GladiatorsActivity> Start()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(GladiatorsActivity.class, launch).setup();
	}

	/**
	 * Runs the main looper until the condition holds, for thirty seconds at most.
	 */
	public static void Await(Callable<Boolean> condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
		}
		fail("timed out");
	}
}
