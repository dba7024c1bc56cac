package com.oblalor.glads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does what Android does when the game's icon is tapped, under Robolectric, and no
 * more. Not part of the test suite; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchGame
{
	@Test
	public void tapIcon() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Robolectric.buildActivity(launcher, launch).setup().pause().stop().destroy();
	}
}
