/*
 * Connects HockeyApp to the activity lifecycle. The update manager is registered on create and
 * unregistered on pause and destroy, and the crash manager is registered on every resume.
 */
package com.oblalor.gamesystem;

import android.app.Activity;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class GameSystemHokeyapp
{
	private Activity m_activity = null;

	public GameSystemHokeyapp(Activity	act)
	{
		m_activity = act;
	}

	public void OnCreate()
	{
		UpdateManager.register(m_activity);
	}

	public void OnDestroy()
	{
		UpdateManager.unregister();
	}

	public void OnPause()
	{
		UpdateManager.unregister();
	}

	public void OnResume()
	{
		CrashManager.register(m_activity);
	}

}
