/*
 * Starts GladiatorsActivity from the package's launcher intent, as TestGame.Start does, but checks
 * each step. The application must be a GladsApplication, and the activity must reach RESUMED with
 * a single FrameLayout as content. Its helpers must exist from the start, except the Facebook one,
 * which is null before StartGameSystemFacebook. The test then drives focus, state saving and the
 * rest of the lifecycle, and waits for Firebase's startup log line.
 */
package com.oblalor.glads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.oblalor.gamesystem.TestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherIntentStartsTheGameWithItsHelpers() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof GladsApplication);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The manifest's launcher entry must name GladiatorsActivity, or the intent would start
		// some other activity.
		assertEquals(GladiatorsActivity.class.getName(), launch.getComponent().getClassName());

		ActivityController<GladiatorsActivity> controller = Robolectric.buildActivity(GladiatorsActivity.class, launch).setup();
		GladiatorsActivity activity = controller.get();
		assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		assertTrue(content.getChildAt(0) instanceof FrameLayout);
		assertNotNull(activity.GetGameSystemAIP());
		assertNotNull(activity.GetGameSystemLoginsVK());
		assertNotNull(activity.GetGameSystemLoginsOK());
		assertNotNull(activity.GetGameSystemLoginsMM());
		assertNotNull(activity.GetGameSystemLoginsFB());
		assertNotNull(activity.GetGameSystemAds());
		assertNotNull(activity.GetGameSystemAppsFlyer());
		assertNull(activity.GetGameSystemFacebook());
		activity.StartGameSystemFacebook();
		// These calls normally come from the system; here they are made by hand, and the test
		// fails if any of them throws.
		activity.onWindowFocusChanged(true);
		activity.onSaveInstanceState(new android.os.Bundle());
		controller.pause().stop().destroy();
		// Firebase starts on its worker thread.
		TestGame.Await(() -> ShadowLog.getLogsForTag("FA").stream().anyMatch(item -> item.msg.startsWith("App measurement is starting up")));
	}
}
