/*
 * Main activity of the game. A static block loads the native "gladiators" library when the class
 * loads. The constructor builds the feature flags, passes them to ConfigureGamesystem and
 * registers an AppsFlyer helper. onCreate sets the main layout and logs one Firebase
 * select_content event with fixed field values.
 */
package com.oblalor.glads;

import android.os.Bundle;

import com.oblalor.gamesystem.GameSystemActivity;
import com.oblalor.gamesystem.GameSystemAppsFlyer;
import com.google.firebase.analytics.FirebaseAnalytics;

public class GladiatorsActivity extends GameSystemActivity
{
	private FirebaseAnalytics mFirebaseAnalytics;

	static { System.loadLibrary("gladiators"); }
	
	public GladiatorsActivity()
	{
		GameSystemActivity.Settings settings = new GameSystemActivity.Settings();
		settings.useFacebook = false;
		settings.useHockeyApp = true;
		settings.useIAP = true;
		settings.useLoginVK = true;
		settings.useLoginOK = true;
		settings.useLoginMM = true;
		settings.useLoginFB = true;
		settings.useAds = true;
		
		// This runs in the constructor, so the settings are in place before super.onCreate runs.
		ConfigureGamesystem(settings);
        
		InitAppsFlyer(new GameSystemAppsFlyer(this));
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putString("item_id", "id");
		bundle.putString("item_name", "name");
		bundle.putString("content_type", "image");
		mFirebaseAnalytics.logEvent("select_content", bundle);
	}

}
