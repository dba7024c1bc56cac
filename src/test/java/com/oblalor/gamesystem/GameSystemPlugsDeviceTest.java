/*
 * Tests GameSystemPlugsDevice against Robolectric's shadow build, connectivity and dialog state.
 * The install ID persists in shared preferences. The blocking calls GetIDForAds and AlertAndStop
 * run on their own threads, and the alert's button decides whether a URL opens.
 */
package com.oblalor.gamesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oblalor.glads.GladiatorsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class GameSystemPlugsDeviceTest
{
	private GladiatorsActivity m_activity;
	private GameSystemPlugsDevice m_device;

	@Before
	public void setUp()
	{
		m_activity = TestGame.Start().get();
		m_device = m_activity.GetGameSystemPlugsDevice();
	}

	@Test
	public void deviceInfo() throws Exception
	{
		String installID = m_device.GetInstallID();
		// A second instance reads the same ID back from the OBLALOR_PREF_INSTALL_ID preferences
		// file, under a key of the same name.
		assertEquals(installID, new GameSystemPlugsDevice(m_activity).GetInstallID());
		assertEquals(installID, m_activity.getSharedPreferences("OBLALOR_PREF_INSTALL_ID", Context.MODE_PRIVATE).getString("OBLALOR_PREF_INSTALL_ID", null));

		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("phone x1");
		// When the model lacks the manufacturer, the manufacturer is capitalized and put in front.
		// When the model starts with it, each word of the model is capitalized instead.
		assertEquals("Acme phone x1", m_device.GetModel());
		ShadowBuild.setModel("acme phone x1");
		assertEquals("Acme Phone X1", m_device.GetModel());

		// The detail depends on the SDK level that Robolectric runs the test at.
		assertEquals("Android VANILLA_ICE_CREAM: sdk=35", m_device.GetOSNameDetail());
		assertEquals("1.0 (1)", m_device.GetAppVersion());
		assertEquals("com.oblalor.glads", m_device.GetAppBundleID());
		assertEquals("900150983cd24fb0d6963f7d28e17f72", GameSystemPlugsDevice.MD5("abc"));

		String[] idForAds = new String[1];
		// The advertising ID lookup blocks, so it stays off the main thread. Without Google Play
		// services it gives the empty string.
		Thread engine = new Thread(() -> idForAds[0] = m_device.GetIDForAds());
		engine.start();
		engine.join();
		assertEquals("", idForAds[0]);
	}

	@Test
	public void netType()
	{
		ConnectivityManager connectivity = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// No active network reads as none, and mobile data is reported as wwan.
		assertEquals("none", m_device.GetNetType());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("wifi", m_device.GetNetType());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("wwan", m_device.GetNetType());
	}

	private void AlertAndStop(String url) throws Exception
	{
		// AlertAndStop blocks its caller until the button is pressed, so it runs on a separate
		// thread while this one drives the dialog.
		Thread engine = new Thread(() -> m_device.AlertAndStop("Update", "A new version is out", "OK", url));
		engine.start();
		TestGame.Await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new version is out", shadowOf(alert).getMessage());
		Thread.sleep(200);
		assertTrue(engine.isAlive());
		// Back does not dismiss the alert; only its positive button ends the call.
		alert.onBackPressed();
		assertTrue(alert.isShowing());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestGame.Await(() -> !engine.isAlive());
		// Reset clears the latest dialog, so a following call waits for its own.
		ShadowAlertDialog.reset();
	}

	@Test
	public void alertBlocksUntilItsButtonThenOpensTheUrl() throws Exception
	{
		AlertAndStop("https://example.com/update");
		Intent view = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/update", view.getDataString());

		// With an empty URL, the button ends the call without starting an activity.
		AlertAndStop("");
		assertNull(shadowOf(m_activity).getNextStartedActivity());

		m_device.OpenURL("https://example.com/");
		assertEquals("https://example.com/", shadowOf(m_activity).getNextStartedActivity().getDataString());
	}
}
