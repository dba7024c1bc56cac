/*
 * Loads image assets into arrays of packed ARGB ints. LoadSplash pads the image to power-of-two
 * sides and records the image and padded sizes for the getters. DecodeSplash scales to a requested
 * size and stores the source size in the array instead. Both log a failure and return null.
 */
package com.oblalor.gamesystem;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import java.io.InputStream;

public class GameSystemSplash
{
	private Activity							m_activity = null;
    private int                                 m_texturePixels[] = null;
    private int                                 m_textureWidth = 0;
    private int                                 m_textureHeight = 0;
    private int                                 m_width = 0;
    private int                                 m_height = 0;

	public GameSystemSplash( Activity activity )
	{
		m_activity = activity;
	}

	public int[] LoadSplash(String filename)
	{
		try {
			InputStream	imgFile = m_activity.getAssets().open(filename);
			Bitmap bitmap = BitmapFactory.decodeStream(imgFile);
			imgFile.close();

            m_width = bitmap.getWidth();
            m_height = bitmap.getHeight();

            m_textureWidth = RoundUpToPower2(bitmap.getWidth());
			m_textureHeight = RoundUpToPower2(bitmap.getHeight());

			// Padding happens only when a side is not already a power of two: a 300x256 image is
			// drawn at the top-left of a 512x256 bitmap.
			if ( m_textureWidth != m_width || m_textureHeight != m_height )
			{
				Bitmap aligned_bitmap = Bitmap.createBitmap(m_textureWidth,m_textureHeight,bitmap.getConfig());
				Canvas	canvas = new Canvas(aligned_bitmap);
				canvas.drawBitmap(bitmap,0,0,null);
                bitmap = aligned_bitmap;
			}

            // Copy pixel data from the bitmap into the pixel array
            m_texturePixels = new int[m_textureWidth*m_textureHeight];
            // Rows use the padded width as stride, so pixel (x, y) is at y*m_textureWidth + x.
            bitmap.getPixels(m_texturePixels,0,m_textureWidth,0,0,m_textureWidth,m_textureHeight);

            return m_texturePixels;

		} catch( Exception exception ) {
			Log.i("IMAGE","TEST - error = "+exception.toString());
			return null;
		}
	}

    public int[] DecodeSplash(int width, int height, String filename )
    {
        try {
            InputStream inputStream = m_activity.getAssets().open(filename);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            int width0 = bitmap.getWidth();
            int height0 = bitmap.getHeight();
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            inputStream.close();
            // Two slots after the pixels hold the source width and height; for a 4x2 request they
            // are indices 8 and 9.
            int[] pixels = new int[width*height+2];
            bitmap.getPixels(pixels,0,width,0,0,width,height);
            pixels[width*height+0] = width0;
            pixels[width*height+1] = height0;
            return pixels;
        } catch( Exception exception ) {
            Log.i( "IMAGE","TEST - error = "+exception.toString());
            return null;
        }
    }

    public int GetTextureWidth()
    {
        return m_textureWidth;
    }
    public int GetTextureHeight()
    {
        return m_textureHeight;
    }
    public int GetWidth()
    {
        return m_width;
    }
    public int GetHeight()
    {
        return m_height;
    }

    /**
     * Copies the highest set bit of value-1 into all lower bits and adds one: 300 gives 299, then
     * 511, then 512, and 256 stays 256 because of the subtraction.
     */
    private int RoundUpToPower2(int value)
	{
		int x = value-1;
		x |= x >> 1;
		x |= x >> 2;
		x |= x >> 4;
		x |= x >> 8;
		x |= x >> 16;
		return x+1;
	}
}
