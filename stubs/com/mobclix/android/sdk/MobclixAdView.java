/*
 * Stand-in for the Mobclix SDK's ad view (not rebuilt here): asked for an ad, it reports one
 * loaded and shows a plain banner naming its network.
 */
package com.mobclix.android.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;

public class MobclixAdView extends TextView
{
	private final ArrayList<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();

	public MobclixAdView(Activity activity)
	{
		super(activity);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0, 120, 60));
		setTextColor(Color.WHITE);
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener)
	{
		listeners.add(listener);
	}

	public void setRichMediaRequiresUserInteraction(boolean requires)
	{
	}

	public void setRefreshTime(long millis)
	{
	}

	public void getAd()
	{
		setText("Mobclix ad");
		for (MobclixAdViewListener l : listeners)
			l.onSuccessfulLoad(this);
	}

	public void cancelAd()
	{
	}
}
