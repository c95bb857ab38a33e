/*
 * Stand-in for the Millennial Media SDK's ad view (not rebuilt here): asked for an ad, it
 * reports one returned and shows a plain banner naming its network.
 */
package com.millennialmedia.android;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Hashtable;

public class MMAdView extends TextView
{
	public interface MMAdListener
	{
		void MMAdReturned(MMAdView adView);

		void MMAdFailed(MMAdView adView);

		void MMAdClickedToNewBrowser(MMAdView adView);

		void MMAdClickedToOverlay(MMAdView adView);

		void MMAdOverlayLaunched(MMAdView adView);

		void MMAdRequestIsCaching(MMAdView adView);
	}

	private MMAdListener listener;

	public MMAdView(Activity activity, String appId, String adType, int refresh, Hashtable<String, String> metaData)
	{
		super(activity);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(120, 40, 140));
		setTextColor(Color.WHITE);
	}

	public void setListener(MMAdListener listener)
	{
		this.listener = listener;
	}

	public void callForAd()
	{
		setText("Millennial Media ad");
		if (listener != null)
			listener.MMAdReturned(this);
	}

	public void halt()
	{
	}
}
