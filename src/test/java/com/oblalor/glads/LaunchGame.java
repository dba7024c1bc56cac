package com.oblalor.glads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.oblalor.stubs.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does what Android does when the game's icon is tapped, under Robolectric, and no
 * more, with the billing stand-in in Google Play's place. Not part of the test suite; the README
 * gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchGame
{
	@Test
	public void tapIcon() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		BillingServiceStandIn.Register(app);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		Log.i("LaunchGame", "billing service connections: " + shadowOf(app).getBoundServiceConnections().size());
		controller.pause().stop().destroy();
	}
}
