/*
 * Drives the settings dialog end to end through a started GladiatorsActivity. Run declares two
 * settings with their variants, shows the dialog and returns its layout. The test then picks a
 * variant, confirms, and reads both the values and the saved file. m_settings holds the object the
 * latest Run fetched, so the Await lambdas read the current one. Restarting the activity checks
 * that the file written by one run decides the selection shown by the next.
 */
package com.oblalor.gamesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblalor.glads.GladiatorsActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameSystemSettingsTest
{
	private GameSystemSettings m_settings;

	/**
	 * Each AddSetting_Variant goes under the setting added last, so the call order puts 10 and 20
	 * under Quality and 1 under Sound.
	 */
	private LinearLayout Run(GladiatorsActivity activity) throws Exception
	{
		m_settings = activity.GetGameSystemSettings();
		m_settings.SetSettingsTitle("Graphics");
		m_settings.AddSetting(7, "Quality");
		m_settings.AddSetting_Variant(10, "Low");
		m_settings.AddSetting_Variant(20, "High");
		m_settings.AddSetting(8, "Sound");
		m_settings.AddSetting_Variant(1, "On");
		m_settings.Run();
		TestGame.Await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Graphics", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		return (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	@Test
	public void runSavesTheChosenVariantsAndShowsThemNextTime() throws Exception
	{
		GladiatorsActivity activity = TestGame.Start().get();
		LinearLayout layout = Run(activity);
		assertEquals("Quality", ((TextView) layout.getChildAt(0)).getText());
		Spinner quality = (Spinner) layout.getChildAt(1);
		assertEquals(2, quality.getCount());
		// Four children: a label and a spinner for each of the two settings.
		assertEquals(4, layout.getChildCount());
		quality.setSelection(1);
		TestGame.Await(() -> m_settings.GetSetting(7) == 20);

		assertFalse(m_settings.IsReady());
		// Back leaves the dialog showing; only the positive button makes the settings ready.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestGame.Await(() -> m_settings.IsReady());
		assertEquals(20, m_settings.GetSetting(7));
		assertEquals(1, m_settings.GetSetting(8));
		assertEquals(-1, m_settings.GetSetting(9));
		File config = new File(activity.getExternalFilesDir(null), "settings.cfg");
		// The file keeps variant positions, not values: Quality's 20 is its second variant, so
		// 7=1, and Sound's only variant gives 8=0.
		assertEquals("7=1\n8=0\n", new String(Files.readAllBytes(config.toPath())));

		ShadowAlertDialog.reset();
		Spinner shown = (Spinner) Run(TestGame.Start().get()).getChildAt(1);
		assertEquals(1, shown.getSelectedItemPosition());
		assertEquals(20, m_settings.GetSetting(7));

		// A saved choice beyond the variants, and a setting without variants.
		Files.write(config.toPath(), "7=5\n".getBytes());
		ShadowAlertDialog.reset();
		shown = (Spinner) Run(TestGame.Start().get()).getChildAt(1);
		// Saved position 5 is past Quality's two variants, so the first variant, value 10, is
		// chosen.
		assertEquals(0, shown.getSelectedItemPosition());
		assertEquals(10, m_settings.GetSetting(7));
		m_settings.AddSetting(9, "Empty");
		assertEquals(-1, m_settings.GetSetting(9));
	}
}
