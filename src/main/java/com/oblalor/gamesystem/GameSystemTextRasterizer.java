/*
 * Registers fonts as anti-aliased white Paints keyed by integer id, then renders text in one of
 * them into an ARGB pixel array. DoRasterizeText finds the font, and GetHeightOfMultiLineText
 * splits the text into rows in m_breakedText and records the widest row in m_textWidth.
 * DoRasterizeText then works out the alignment shifts, draws the rows onto an opaque black bitmap
 * and returns its pixels. The getters report the size and shifts of the most recent
 * DoRasterizeText call, so read them after it.
 */
package com.oblalor.gamesystem;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;

public class GameSystemTextRasterizer 
{	
	static final int HALIGN_LEFT = 0;
	static final int HALIGN_RIGHT = 1;
	static final int HALIGN_CENTER = 2;
	static final int HALIGN_JUSTIFY = 3;
	
	static final int VALIGN_TOP = 0;
	static final int VALIGN_BOTTOM = 1;
	static final int VALIGN_CENTER = 2;
	
	
	private Activity m_activity = null;
	
	private class Font
	{
		/**
		 * Lookup key for FindFont and DeleteFont; AddFont refuses a second font with the same id,
		 * so one id names at most one font.
		 */
		int fontID = -1;
		int height = 0;
		float realHeight = 0.0f;
		/**
		 * AddFont always sets this to zero; GetLineHeight adds it once before the per-line
		 * spacing.
		 */
		float prespace = 0.0f;
		/**
		 * Vertical advance per row: descent minus ascent plus leading; ascent is negative, so this
		 * is the full line height.
		 */
		float spacing = 0.0f;
		Paint paint = null;
	}
	
	private int m_rasterizedWidth = 0;
	private int m_rasterizedHeight = 0;
	private int m_xshift = 0;
	private int m_yshift = 0;
	
	private ArrayList<Font> m_fonts = new ArrayList<Font>();
	private ArrayList<String> m_breakedText = new ArrayList<String>();
	private int m_textWidth = 0;
	
		
	//
	//-----  public
	//
		
	public GameSystemTextRasterizer(Activity	pActivity)
	{
		m_activity = pActivity;
	}
	
	public void Release()
	{
		m_fonts.clear();
	}

	
	public boolean AddFont(int fontID, String fontAssetName, String fontFace, int height, boolean bold, boolean italic, boolean rightToLeft)
	{
		if (FindFont(fontID) != null)
			return false;
		
		if (fontFace.isEmpty())
			return false;
		
		if (height <= 0)
			return false;
		
		Font ft = new Font();
		ft.fontID = fontID;
		ft.height = height;
		
		ft.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (ft.paint == null)
			return false;
		
		ft.paint.setSubpixelText(true);
	
		// When fontFace is "_default" or the asset fails to load, typeface stays null and the
		// Paint keeps the default typeface.
		Typeface typeface = null;
		try
		{
			if ( !fontFace.equals("_default") )
				typeface = Typeface.createFromAsset(m_activity.getAssets(), fontAssetName);
		}
		catch (Exception ee)
		{
		}
		
		ft.paint.setTypeface(typeface);
		ft.paint.setTextSize(height);
		// Text is drawn white over the opaque black background that DoRasterizeText fills in.
		ft.paint.setColor(0xFFFFFFFF);
		
		Rect bounds = new Rect();
		// Bounds of "Yy" span from the capital's top to the descender's bottom, giving the glyph
		// height used for realHeight.
		ft.paint.getTextBounds("Yy", 0, 2, bounds);
		
		ft.realHeight = bounds.height();
		ft.prespace = 0.0f;
		ft.spacing = ft.paint.getFontMetrics().descent - ft.paint.getFontMetrics().ascent + ft.paint.getFontMetrics().leading;
		
		m_fonts.add(ft);
		
		return true;
	}
	
	
	public boolean DeleteFont(int fontID)
	{
		// Removes only the first matching font and returns false when no font has this id.
		for (int i = 0; i < m_fonts.size(); ++i)
		{
			Font ft = m_fonts.get(i);
			if (ft == null)
				continue;
			
			if (ft.fontID == fontID)
			{
				m_fonts.remove(i);
				return true;
			}
		}
		
		return false;
	}
	
	
	public int[] DoRasterizeText(int fontID, String text, boolean addAscent, boolean calcWidth, boolean singleLine, int hAlign, int vAlign, int width, int height, boolean fitWidth, int maxLines)
	{
		try
		{
			m_rasterizedWidth = 0;
			m_rasterizedHeight = 0;
			m_xshift = 0;
			m_yshift = 0;
			
			Font ft = FindFont(fontID);
			if (ft == null)
				return null;
		
			int ww;
			int hh;
						
			// With calcWidth, the wrap width is the text measured as one line plus 1px for
			// rounding, e.g. 99.2 becomes 101, so no wrapping happens except at '\n'.
			if (calcWidth)
				ww = (int)Math.ceil( ft.paint.measureText(text) ) + 1;
			else
				ww = width;
					
			// Fills m_breakedText and m_textWidth; a result of 0 (empty multi-line text, or a
			// width too narrow for a single character) ends the call with null.
			hh = GetHeightOfMultiLineText(text, ft, ww, singleLine);
			if (hh <= 0)
				return null;
						
			// From here on, the bitmap width is the widest row, not the requested box width.
			ww = m_textWidth;
							
			int full_ww = ww;
			int full_hh = hh;

			int lshift = 0;
			int tshift = 0;

			int xshift = 0;
			// Shift of the text inside the box, e.g. width 200 and ww 120 give 80 for RIGHT and 40
			// for CENTER; it goes negative when the text is wider.
			if (hAlign == HALIGN_RIGHT)
				xshift = width - ww;
			else
				if (hAlign == HALIGN_CENTER)
					xshift = (width - ww) / 2;
				
			// text wider than the box: the alignment shift moves into the region offset
			if (singleLine || width <= 0 || ww <= width || fitWidth)
				lshift = 0;
			else
			{
				lshift = xshift;
				xshift = 0;
				ww = width;
			}

			int yshift = 0;
			if (vAlign == VALIGN_BOTTOM)
				yshift = height - hh;
			else
				if (vAlign == VALIGN_CENTER)
					yshift = (height - hh) / 2;
				
			// text taller than the box: the alignment shift moves into the region offset
			if (height <= 0 || hh <= height)
				tshift = 0;
			else
			{
				tshift = yshift;
				yshift = 0;
				hh = height;
			}
		
			if (fitWidth)
			{
				int maxh = ft.height * maxLines;
				if (hh > maxh)
					hh = maxh;
			}
				
			
			if (ww <= 0 || hh <= 0)
				return null;
			
			Rect rectregion = new Rect();
				
			rectregion.left = 0;
			rectregion.bottom = 0;
			rectregion.right = full_ww;
			rectregion.top = full_hh;
		
			if (!fitWidth)
			{
				rectregion.left += lshift;
				rectregion.bottom += tshift;
			}
		
			Paint.Align halign = Paint.Align.LEFT;
			switch (hAlign)
			{
			case HALIGN_LEFT: 
				halign = Paint.Align.LEFT;
				break;

			case HALIGN_RIGHT: 
				halign = Paint.Align.RIGHT;
				break;
						
			case HALIGN_CENTER: 
				halign = Paint.Align.CENTER;
				break;
				
			// другое - всегда LEFT
			}
					
			ft.paint.setTextAlign(halign);	
			
			m_xshift = xshift;
			m_yshift = yshift;

			// ascent() is negative, so the y shift moves up by the ascent, e.g. -18.6 rounds by
			// ceil to -18.
			if (addAscent)
			{
				int top = (int) Math.ceil( ft.paint.ascent() );
				m_yshift += top;  
			}
							
			// The bitmap is sized to the full text extent, not to the box-clipped ww and hh.
			Bitmap bitmap = Bitmap.createBitmap(full_ww, full_hh, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.save();
			canvas.drawColor(0xFF000000);

			// Anchor x for Paint.Align: the middle for CENTER, the right edge for RIGHT, otherwise
			// 0 with LEFT alignment (JUSTIFY included).
			float xpos = 0;
			if (hAlign == HALIGN_CENTER)
				xpos = full_ww / 2;					
			else
				if (hAlign == HALIGN_RIGHT)
					xpos = full_ww;
	
			float ypos = 0;
		
			// Row i gets its baseline at the height of i+1 rows minus the descent, e.g. spacing 30
			// and descent 7 give baselines 23 and 53 for rows 0 and 1.
			for (int i = m_breakedText.size() - 1; i >= 0; --i)
			{
				String str = m_breakedText.get(i);
				if (str == null)
					continue;
			
				ypos = GetLineHeight(i + 1, ft) - ft.paint.descent();
							
				canvas.drawText(str, xpos, ypos, ft.paint);
			}

			canvas.restore();	

			// Row-major ARGB ints with stride full_ww, as returned by getPixels.
			int[] pixels = new int[full_ww * full_hh];
			bitmap.getPixels(pixels, 0, full_ww, 0, 0, full_ww, full_hh);

			m_rasterizedWidth = full_ww;
			m_rasterizedHeight = full_hh;
			
			return pixels;
		}
		catch (Exception ee)
		{
			// Any exception yields null; the rasterized width and height then stay at the zero set
			// at the start of the call.
			Log("DoRasterizeText - error - " + ee.toString());
			return null;
		}
	}
	
	
	public int GetRasterizedText_Width() 
	{
		return m_rasterizedWidth;
	}
	
	public int GetRasterizedText_Height() 
	{
		return m_rasterizedHeight;
	}

	public int GetXShift()
	{
		return m_xshift;
	}

	public int GetYShift()
	{
		return m_yshift;
	}
	
				
	//
	//-----  private
	//
	
	private Font FindFont(int fontID)
	{
		for (int i = 0; i < m_fonts.size(); ++i)
		{
			Font ft = m_fonts.get(i);
			if (ft == null)
				continue;
	
			if (ft.fontID == fontID)
				return ft;
		}
	
		return null;
	}
	
		
	/**
	 * Splits at each '\n' and wraps each segment with breakText at maxwidth, storing rows in
	 * m_breakedText and returning their total height; an empty segment between two '\n' adds no
	 * row.
	 */
	private int GetHeightOfMultiLineText(String text, Font ft, int maxwidth, boolean singleLine)
	{
		m_breakedText.clear();
		
		if (!singleLine)
		{
			int lines = 0;
			int linestartpos = 0;
	
			m_textWidth = 0;
			
			while (linestartpos < text.length())
			{
				int nlinepos = text.indexOf('\n', linestartpos);
				
				String line = text.substring(
						linestartpos,
						nlinepos == -1 ? text.length() : nlinepos
						);

				int endpos = 0;
			
				while (endpos < line.length())
				{
					int count = ft.paint.breakText(line, endpos, line.length(), true, maxwidth, null);
					if (count <= 0)
						return 0;
	
					// If exactly one character would be left over, it joins this row, e.g. length
					// 11, endpos 0, count 10 gives count 11.
					if (endpos + count + 1 == line.length())
						count += 1;
				
					// step back to the nearest space so words are not split
					int wcount = count;
					// For "hello world" with room for 8 characters, the scan walks back from 'r'
					// to the space at index 5, so the row becomes "hello"; if no space is found
					// before wcount reaches 1, the hard break at count is kept.
					for (; wcount > 1 && endpos + wcount < line.length(); --wcount)
					{
						if (line.charAt(endpos + wcount) == ' ')
							break;
					}
					
					if (wcount < count && wcount > 1)
						count = wcount;
	
					int endcharindex = endpos + count;
					if (endcharindex > line.length()) 
						endcharindex = line.length();
					
					String rowstr = line.substring(endpos, endcharindex);
					m_breakedText.add(rowstr);
					
					// Row width is padded by 1px like the calcWidth measure, and only the widest
					// row is kept.
					int rowwidth = (int)Math.ceil(ft.paint.measureText(rowstr)) + 1;
					if (m_textWidth < rowwidth)
						m_textWidth = rowwidth;
					
					lines += 1;
					
					// skip spaces at the start of the next row
					endpos += count;
					for (; endpos < line.length(); ++endpos)
					{
						if (line.charAt(endpos) != ' ')
							break;
					}
				}
				
				// A trailing '\n' ends the loop because linestartpos then equals the length.
				linestartpos = nlinepos + 1;
				if (nlinepos == -1)
					break;
			}
		
			return GetLineHeight(lines, ft) ;
		}
		else
		{
			// Single-line text is never wrapped; only the reported width is clamped, and a
			// maxwidth of zero or less makes DoRasterizeText return null.
			m_textWidth = (int)Math.ceil(ft.paint.measureText(text)) + 1;
			if (m_textWidth > maxwidth)
				m_textWidth = maxwidth;
			
			m_breakedText.add(text);
			return GetLineHeight(1, ft);
		}
	}
	
	
	/**
	 * E.g. 3 lines with spacing 29.3 give ceil(87.9) = 88.
	 */
	private int GetLineHeight(int lines, Font ft)
	{
		return (int) Math.ceil(ft.prespace + lines * ft.spacing);
	}
	
	
	private void Log(String msg)
	{
		Log.i("GameSystem", "SceneTextRasterizerImpl - " + msg);
	}
}
