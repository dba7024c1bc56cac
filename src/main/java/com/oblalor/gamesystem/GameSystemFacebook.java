/*
 * Each lifecycle method passes its call unchanged to one UiLifecycleHelper built for the given
 * activity, so the activity must call them from its own matching callbacks, with onCreate before
 * onResume as the test does. The helper and onClick share m_callback, so session changes from
 * either path end up in the same log line under the GameSystemFacebook tag.
 */
package com.oblalor.gamesystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

/**
 * Passes the activity's lifecycle to the Facebook SDK, and opens a session with its login UI.
 */
public class GameSystemFacebook
{
	private Activity			m_activity = null;
	private UiLifecycleHelper	m_uiHelper = null;
	private Session.StatusCallback	m_callback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			Log.i("GameSystemFacebook", "session state: " + state);
		}
	};

	public GameSystemFacebook(Activity activity)
	{
		m_activity = activity;
		m_uiHelper = new UiLifecycleHelper(activity, m_callback);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		m_uiHelper.onCreate(savedInstanceState);
	}

	public void onResume()
	{
		m_uiHelper.onResume();
	}

	public void onPause()
	{
		m_uiHelper.onPause();
	}

	public void onDestroy()
	{
		m_uiHelper.onDestroy();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		m_uiHelper.onSaveInstanceState(outState);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		m_uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick()
	{
		// The true argument lets the SDK start its login activity when no session is open yet.
		Session.openActiveSession(m_activity, true, m_callback);
	}
}
