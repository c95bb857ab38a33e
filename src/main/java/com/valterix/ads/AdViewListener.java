package com.valterix.ads;

/**
 * Told by AdView how fetching and showing its ads goes.
 */
public interface AdViewListener
{
	void onStartFetchAd();

	void onFinishFetchAd();

	void onError();

	void onAdFetchFailure();

	void onClickAd();
}
