/*
 * Checks the activity's GameSystemTextRasterizer with font 1, the "_default" face at size 20,
 * added in setUp. Text is drawn white on opaque black into a width×height int array, wrapped to
 * the given width, and placed by a horizontal shift that alignment sets. Fonts are refused when
 * the ID is taken, the face name is empty or the size is zero. Rasterizing with a deleted font
 * gives null and zero sizes.
 */
package com.oblalor.gamesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSystemTextRasterizerTest
{
	private GameSystemTextRasterizer m_text;

	@Before
	public void setUp()
	{
		m_text = TestGame.Start().get().GetGameSystemTextRaterizer();
		assertTrue(m_text.AddFont(1, "", "_default", 20, false, false, false));
	}

	private int[] Rasterize(String text, int hAlign, int width)
	{
		// Only the text, horizontal alignment and width vary; vertical alignment is top and the
		// other arguments stay false or 0.
		return m_text.DoRasterizeText(1, text, false, false, false, hAlign, GameSystemTextRasterizer.VALIGN_TOP, width, 0, false, 0);
	}

	@Test
	public void longTextWrapsIntoLinesWhiteOnBlack()
	{
		int[] line = Rasterize("gladiators", GameSystemTextRasterizer.HALIGN_LEFT, 400);
		int lineHeight = m_text.GetRasterizedText_Height();
		assertTrue(lineHeight > 0);
		assertEquals(m_text.GetRasterizedText_Width() * lineHeight, line.length);

		int[] pixels = Rasterize("gladiators fight in the arena", GameSystemTextRasterizer.HALIGN_LEFT, 120);
		int width = m_text.GetRasterizedText_Width();
		assertTrue(width <= 120);
		// More than two line heights: at width 120 the five words wrap onto at least three lines.
		assertTrue(m_text.GetRasterizedText_Height() > 2 * lineHeight);
		assertEquals(width * m_text.GetRasterizedText_Height(), pixels.length);
		assertEquals(0xFF000000, pixels[0]);
		int white = 0;
		for (int pixel : pixels)
			if (pixel == 0xFFFFFFFF)
				white++;
		assertTrue(white > 0);
		assertEquals(0, m_text.GetXShift());
	}

	@Test
	public void rightAndCentreAlignmentShiftTheText()
	{
		Rasterize("arena", GameSystemTextRasterizer.HALIGN_RIGHT, 200);
		int width = m_text.GetRasterizedText_Width();
		// Right alignment shifts by the whole spare width and centre by half of it, rounded down;
		// a 61-wide text in 200 gives 139 and 69.
		assertEquals(200 - width, m_text.GetXShift());
		Rasterize("arena", GameSystemTextRasterizer.HALIGN_CENTER, 200);
		assertEquals((200 - width) / 2, m_text.GetXShift());
	}

	@Test
	public void badFontsAreRefusedAndUnknownFontsGiveNothing()
	{
		assertFalse(m_text.AddFont(1, "", "_default", 20, false, false, false));
		assertFalse(m_text.AddFont(2, "", "", 20, false, false, false));
		assertFalse(m_text.AddFont(3, "", "_default", 0, false, false, false));

		Rasterize("arena", GameSystemTextRasterizer.HALIGN_LEFT, 200);
		assertTrue(m_text.DeleteFont(1));
		assertFalse(m_text.DeleteFont(1));
		assertNull(Rasterize("arena", GameSystemTextRasterizer.HALIGN_LEFT, 200));
		assertEquals(0, m_text.GetRasterizedText_Width());
		assertEquals(0, m_text.GetRasterizedText_Height());
	}
}
