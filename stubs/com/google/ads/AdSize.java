/* Stand-in for the AdMob SDK (not rebuilt here): an ad's size. */
package com.google.ads;

public final class AdSize
{
	public static final AdSize BANNER = new AdSize();

	private AdSize()
	{
	}
}
