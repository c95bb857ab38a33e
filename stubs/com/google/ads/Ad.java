/* Stand-in for the AdMob SDK (not rebuilt here): an ad. */
package com.google.ads;

public interface Ad
{
}
