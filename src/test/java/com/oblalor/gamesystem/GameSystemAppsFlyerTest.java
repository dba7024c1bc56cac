/*
 * Tests the AppsFlyer wiring through the SDK's own debug log, which ShadowLog captures. An event
 * is built by StartTrackEvent, AddEventParameter and SendTrackEvent in that order, and the
 * conversion listener's logging is checked as well.
 */
package com.oblalor.gamesystem;

import static org.junit.Assert.assertEquals;

import com.appsflyer.AppsFlyerLib;
import com.oblalor.glads.GladsAppsFlyerConversionListener;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameSystemAppsFlyerTest
{
	private static void AwaitLog(String tag, String text) throws Exception
	{
		TestGame.Await(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text)));
	}

	@Test
	public void eventReachesTheSdkWithItsParameters() throws Exception
	{
		GameSystemAppsFlyer appsFlyer = TestGame.Start().get().GetGameSystemAppsFlyer();
		AppsFlyerLib.getInstance().setDebugLog(true);
		appsFlyer.StartTrackEvent("af_level_achieved");
		appsFlyer.AddEventParameter("af_level", "7");
		appsFlyer.SendTrackEvent();
		AwaitLog("AppsFlyer_4.8.13", "sendTrackingWithEvent: af_level_achieved");
		// The parameters reach the SDK as a JSON object, escaped inside the eventValue field of
		// the logged request.
		AwaitLog("AppsFlyer_4.8.13", "\"eventValue\":\"{\\\"af_level\\\":\\\"7\\\"}\"");
	}

	@Test
	public void conversionListenerLogsAttribution() throws Exception
	{
		new GladsAppsFlyerConversionListener().onInstallConversionDataLoaded(Collections.singletonMap("media_source", "organic"));
		AwaitLog("AppsFlyer_4.8.3", "conversion: media_source = organic");
		// A single-entry map must leave exactly one line under that tag.
		assertEquals(1, ShadowLog.getLogsForTag("AppsFlyer_4.8.3").size());
	}
}
