/*
 * Stand-in for the Mobiroo store's banner library (not rebuilt here): a plain banner naming the
 * store. The caller adds it to the holder.
 */
package com.valterix.android.blackjack.premium;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MobirooActivity
{
	public static View getBanner(Context context, LinearLayout holder)
	{
		TextView banner = new TextView(context);
		banner.setGravity(Gravity.CENTER);
		banner.setBackgroundColor(Color.DKGRAY);
		banner.setTextColor(Color.WHITE);
		banner.setText("Mobiroo");
		return banner;
	}
}
