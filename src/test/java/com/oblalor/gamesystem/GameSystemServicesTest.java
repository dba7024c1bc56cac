/*
 * Tests services that start with the game activity: the HockeyApp update check, and the reward
 * video of GameSystemAds with no ads network present.
 */
package com.oblalor.gamesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.oblalor.glads.GladiatorsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameSystemServicesTest
{
	@Test
	public void hockeyAppChecksForUpdatesWhenTheActivityIsCreated() throws Exception
	{
		// The update check is awaited after the activity is destroyed, so it outlives the
		// activity.
		TestGame.Start().pause().stop().destroy();
		// HockeyApp's server can't be reached here, which its update check logs.
		TestGame.Await(() -> ShadowLog.getLogsForTag("HockeyUpdate").stream().anyMatch(item -> item.msg.startsWith("Could not fetch updates")));
	}

	@Test
	public void rewardVideoStaysUnavailableWithoutAnAdsNetwork()
	{
		GladiatorsActivity activity = TestGame.Start().get();
		GameSystemAds ads = activity.GetGameSystemAds();
		ads.initRewardVideo(42, "app-key");
		ads.setUserId(43);
		ads.showRewardVideo("arena");
		// The init, user ID and show calls leave every flag false, the reward name empty and the
		// amount 0.
		assertFalse(ads.isRewardVideoInited());
		assertFalse(ads.isRewardVideoAvailabel());
		assertFalse(ads.isRewardVideoRewarded());
		assertEquals("", ads.getRewardName());
		assertEquals(0, ads.getRewardAmount());
	}
}
