/* Stand-in for the Amobee SDK (not rebuilt here): hands out its ad views. */
package com.amobee.onlineHapi;

import android.app.Activity;

public final class OnlineHAPI
{
	private final Activity activity;

	private OnlineHAPI(Activity activity)
	{
		this.activity = activity;
	}

	public static OnlineHAPI getInstance(Activity activity)
	{
		return new OnlineHAPI(activity);
	}

	public AmobeeAdView getAdView(String adSpace, int format, String adType)
	{
		return new AmobeeAdView(activity);
	}
}
