/*
 * Stand-in for the Amobee SDK's ad view (not rebuilt here): asked for an ad, it shows a plain
 * banner naming its network.
 */
package com.amobee.onlineHapi;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AmobeeAdView extends TextView
{
	AmobeeAdView(Context context)
	{
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.rgb(200, 80, 0));
	}

	public void setRefreshInterval(int seconds)
	{
	}

	public void setLocation(int x, int y, int width, int height)
	{
	}

	public void getNewAd()
	{
		setText("Amobee ad");
	}
}
