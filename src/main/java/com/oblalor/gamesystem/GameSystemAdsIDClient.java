package com.oblalor.gamesystem;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GameSystemAdsIDClient
{
	/**
	 * Blocks while Google Play services answers, so it must not run on the main thread. Returns ""
	 * when the ID can't be had.
	 */
	public static String GetAdvertisingID(Context context)
	{
		try {
			String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
			return (id == null) ? "" : id;
		} catch (Exception exception) {
			Log.i("GameSystem-java", "GetAdvertisingID error: " + exception.toString());
			return "";
		}
	}
}
