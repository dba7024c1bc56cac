/*
 * Application subclass that, after the base application's startup, initialises the AppsFlyer SDK
 * with a developer key and a conversion listener and then starts tracking.
 */
package com.oblalor.glads;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.oblalor.gamesystem.GameSystemApplication;

public class GladsApplication extends GameSystemApplication {

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    @Override
    public void onCreate() {
        super.onCreate();

        // Called after super.onCreate, so the base setup has finished first.
        initAppsFlyer();
    }

    private void initAppsFlyer() {
        AppsFlyerConversionListener conversionDataListener = new GladsAppsFlyerConversionListener();

        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener);
        AppsFlyerLib.getInstance().startTracking(this);
    }


}
