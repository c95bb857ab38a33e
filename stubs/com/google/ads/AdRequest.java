/* Stand-in for the AdMob SDK (not rebuilt here): a request for an ad. */
package com.google.ads;

import java.util.Set;

public class AdRequest
{
	public enum ErrorCode { NO_FILL, NETWORK_ERROR, INVALID_REQUEST, INTERNAL_ERROR }

	public void setKeywords(Set<String> keywords)
	{
	}
}
