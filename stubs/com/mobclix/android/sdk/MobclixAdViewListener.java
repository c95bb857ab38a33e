/* Stand-in for the Mobclix SDK (not rebuilt here): what an ad view tells about its ads. */
package com.mobclix.android.sdk;

public interface MobclixAdViewListener
{
	void onSuccessfulLoad(MobclixAdView adView);

	void onFailedLoad(MobclixAdView adView, int errorCode);

	void onAdClick(MobclixAdView adView);

	boolean onOpenAllocationLoad(MobclixAdView adView, int adType);

	void onCustomAdTouchThrough(MobclixAdView adView, String string);

	String keywords();

	String query();
}
