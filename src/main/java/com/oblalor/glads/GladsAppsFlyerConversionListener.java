/*
 * Receives AppsFlyer attribution callbacks and only writes them to the log. The two data callbacks
 * log each key and value at info level, and the two failure callbacks log the error message at
 * error level. Nothing is stored or passed on.
 */
package com.oblalor.glads;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;

import java.util.Map;

public class GladsAppsFlyerConversionListener implements AppsFlyerConversionListener {
    /**
     * One tag shared by all four callbacks, so their output can be filtered together.
     */
    private static final String TAG = "AppsFlyer_4.8.3";

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {

        // Looks up each value by key and logs one line per attribute.
        for (String attrName : attributionData.keySet()) {
            Log.i(TAG, "attribute: " + attrName + " = " + attributionData.get(attrName));
        }
    }

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {

        for (String attrName : conversionData.keySet()) {
            Log.i(TAG, "conversion: " + attrName + " = " + conversionData.get(attrName));
        }
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        Log.e(TAG, "-------onInstallConversionFailure : " + errorMessage);
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        Log.e(TAG, "-------onRewardedVideoAdShowFailed " + errorMessage);

    }
}
