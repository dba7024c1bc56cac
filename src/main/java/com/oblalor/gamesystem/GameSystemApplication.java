/*
 * Runs once when the process starts, before any activity, and sets up the VK login helper with the
 * application.
 */
package com.oblalor.gamesystem;

import android.app.Application;

public class GameSystemApplication extends Application {

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    @Override
    public void onCreate() {
        super.onCreate();
        GameSystemLoginsVK.OnCreate(this);
    }
}
