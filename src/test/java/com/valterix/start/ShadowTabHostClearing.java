package com.valterix.start;

import android.widget.TabHost;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's TabHost: Robolectric's shadow keeps the tabs in a list of its own, and clearAllTabs
 * empties it. Named in robolectric.properties, so every run sets the host up the same.
 */
@Implements(TabHost.class)
public class ShadowTabHostClearing extends ShadowTabHost
{
	@Implementation
	protected void clearAllTabs()
	{
		((List<?>) ReflectionHelpers.getField(this, "tabSpecs")).clear();
	}
}
