/*
 * Stand-in for the Heyzap SDK's check-in library, which is not rebuilt here: a check-in only
 * shows a plain confirmation, no network.
 */
package com.heyzap.sdk;

import android.content.Context;
import android.widget.Toast;

public final class HeyzapLib
{
	public static void setFlags(int f)
	{
	}

	public static void load(Context context, boolean showPrompt)
	{
	}

	public static void checkin(Context context)
	{
		Toast.makeText(context, "Checked in", Toast.LENGTH_SHORT).show();
	}
}
