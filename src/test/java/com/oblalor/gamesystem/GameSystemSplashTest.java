/*
 * Loads splash.png through the activity's GameSystemSplash in two ways: LoadSplash pads the 3×5
 * image into a 4×8 power-of-two texture, with the picture at the top left and zeros elsewhere, and
 * DecodeSplash returns 2×2 pixels followed by the source width and height.
 */
package com.oblalor.gamesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSystemSplashTest
{
	private static final int RED = 0xFFFF0000;

	@Test
	public void loadPadsToPowersOfTwoAndDecodeScales()
	{
		GameSystemSplash splash = TestGame.Start().get().GetGameSystemSplash();

		int[] texture = splash.LoadSplash("splash.png");
		assertEquals(3, splash.GetWidth());
		assertEquals(5, splash.GetHeight());
		assertEquals(4, splash.GetTextureWidth());
		assertEquals(8, splash.GetTextureHeight());
		assertEquals(4 * 8, texture.length);
		assertEquals(RED, texture[0]);
		// Index 4*4+2 is row 4, column 2, the image's last pixel; index 3 (column 3) and index 4*5
		// (row 5) are padding.
		assertEquals(RED, texture[4 * 4 + 2]);
		assertEquals(0, texture[3]);
		assertEquals(0, texture[4 * 5]);

		int[] pixels = splash.DecodeSplash(2, 2, "splash.png");
		assertEquals(2 * 2 + 2, pixels.length);
		assertEquals(RED, pixels[3]);
		assertEquals(3, pixels[4]);
		assertEquals(5, pixels[5]);

		// A missing asset gives null from both methods.
		assertNull(splash.LoadSplash("missing.png"));
		assertNull(splash.DecodeSplash(2, 2, "missing.png"));
	}
}
