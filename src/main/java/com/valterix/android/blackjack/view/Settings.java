/*
 * Shows the game's preference screen from an XML resource and rewrites each entry's title so it
 * names the value now stored in the default shared preferences. onCreate finds the preference
 * objects, records the deck count in oldDeck and then calls updateFields. While the screen is in
 * front, onResume registers the activity as a change listener, so each stored change runs
 * updateFields again, and onPause removes it. updateFields sets the activity result to 1 once the
 * deck count differs from oldDeck. onStop replaces that with RESULT_OK only when the count is back
 * at its starting value, so the calling activity can tell whether the deck count changed.
 */
package com.valterix.android.blackjack.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import com.valterix.trace.ExceptionHandler;

/**
 * This class items are listed as predefined Settings
 */
public final class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    // Help to implement reload when decks number changes
    String oldDeck = null;

    /**
     * Preference entries found by key in onCreate; updateFields writes their titles, so it must
     * run only after they are set.
     */
    ListPreference advice = null;
    ListPreference decks = null;
    ListPreference style = null;
    ListPreference hit17 = null;
    ListPreference doubleKind = null;
    EditTextPreference email = null;
    EditTextPreference password = null;
    EditTextPreference nick = null;
    ListPreference showCount = null;
    ListPreference countView = null;
    ListPreference countSystem = null;
    ListPreference cheating = null;

	/**
	 * Reads each stored value, with a default for when the key is absent, and picks the matching
	 * title string; for every list, a value that matches none of the named codes falls to the last
	 * title. It also calls setResult(1) whenever the stored deck count differs from oldDeck, so
	 * oldDeck must be set before the first call.
	 */
	private void updateFields() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // With the default "NA" no branch matches, so an unset advice preference shows the third
        // title.
        String ad = settings.getString("advice", "NA");
        if(ad.equals("AB"))
        {
        	advice.setTitle(getText(R.string.sett_advice_title1));
        }
        else
        {
        	if(ad.equals("AF"))
        	{
            	advice.setTitle(getText(R.string.sett_advice_title2));
        	}
        	else
        	{
            	advice.setTitle(getText(R.string.sett_advice_title3));
        	}
        }

        String dc = settings.getString("decks", "6");
        // The title is the label text followed by a space and the count, e.g. a stored "8" gives
        // the label plus " 8".
        decks.setTitle( getText(R.string.sett_decs_title) + " ".concat(dc) );
        // Compares with the count read in onCreate; once the result is 1, switching back does not
        // undo it here, onStop handles that case.
        if(!oldDeck.equals(dc))
        {
        	setResult(1);
        }

        String st = settings.getString("style", "US");
        if(st.equals("US"))
        {
        	style.setTitle( getText(R.string.sett_style_title1) );
        }
        else
        {
        	style.setTitle( getText(R.string.sett_style_title2) );
        }

        String h17 = settings.getString("hit17", "S17");
        if(h17.equals("S17"))
        {
        	hit17.setTitle(getText(R.string.sett_hit17_title1));
        }
        else
        {
        	hit17.setTitle(getText(R.string.sett_hit17_title2));
        }

        String db = settings.getString("double_kind", "DA2");
        if(db.equals("DA2"))
        {
        	doubleKind.setTitle( getText(R.string.sett_double_title1) );
        }
        else
        {
        	if(db.equals("D9"))
        	{
        		doubleKind.setTitle( getText(R.string.sett_double_title2) );
        	}
        	else
        	{
        		doubleKind.setTitle( getText(R.string.sett_double_title3) );
        	}
        }

        String shCnt = settings.getString("showCounting", "CtNo");
        // Both counting lists are enabled first so that leaving the no-counting choice turns them
        // back on; only the final else branch disables them again.
        countSystem.setEnabled(true);
        countView.setEnabled(true);
        if(shCnt.equals("CtBut"))
        {
        	showCount.setTitle(getText(R.string.sett_count_title1));
        }
        else
        {
        	if(shCnt.equals("CtFull"))
        	{
        		showCount.setTitle(getText(R.string.sett_count_title2));
        	}
        	else
        	{
        		if(shCnt.equals("CtRound"))
            	{
            		showCount.setTitle(getText(R.string.sett_count_title3));
            	}
            	else
            	{
            		// Any other value, including the default "CtNo", means counting is off, so its
            		// system and view choices are greyed out.
            		showCount.setTitle(getText(R.string.sett_count_title4));
                	countSystem.setEnabled(false);
                	countView.setEnabled(false);
            	}

        	}
       	}
        // Values other than the three named systems show the fourth title.
        String cntSt = settings.getString("countSystem", "HiLo");
        if(cntSt.equals("Hi-Lo"))
        {
        	countSystem.setTitle(getText(R.string.sett_countsyst_title1));
        }
        else
        {
        	if(cntSt.equals("Hi-Opt I"))
        	{
            	countSystem.setTitle(getText(R.string.sett_countsyst_title2));
        	}
        	else
        	{
        		if(cntSt.equals("Hi-Opt II"))
        		{
        			countSystem.setTitle(getText(R.string.sett_countsyst_title3));
        		}
        		else
        		{
        			countSystem.setTitle(getText(R.string.sett_countsyst_title4));
        		}
        	}
        }
        String cntView = settings.getString("countView", "Full");
        if(cntView.equals("Full"))
        {
        	countView.setTitle(getText(R.string.sett_countview_title1));
        }
        else
        {

            if(cntView.equals("Both"))
            {
            	countView.setTitle(getText(R.string.sett_countview_title2));
            }
            else
            {
            	if(cntView.equals("Run"))
            	{
            		countView.setTitle(getText(R.string.sett_countview_title3));
            	}
            	else
            	{
            		countView.setTitle(getText(R.string.sett_countview_title4));
            	}
            }
        }
        // The default "CheatButt" shows the second title.
        String shCheat = settings.getString("cheating", "CheatButt");
        if(shCheat.equals("CheatNo"))
        {
        	cheating.setTitle(getText(R.string.sett_cheat_title1));
        }
        else
        {
        	if(shCheat.equals("CheatButt"))
        	{
        		cheating.setTitle(getText(R.string.sett_cheat_title2));
        	}
        	else
        	{
        		cheating.setTitle(getText(R.string.sett_cheat_title3));
        	}
        }


        // A null default tells an unset nickname apart, so the title then shows only the label;
        // otherwise the stored name follows the label after ": ".
        String t = settings.getString("userName", null);
        if(t == null)
        {
            nick.setTitle( getText(R.string.sett_nick_title) );
        }
        else
        {
            nick.setTitle( getText(R.string.sett_nick_title) + ": " + t );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ExceptionHandler.register(this);

        // Registered only while visible and removed in onPause, so changes made while the screen
        // is paused do not trigger updateFields.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Ignores which key changed and refreshes every title, since showCounting also enables or
     * disables two other entries.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    	updateFields();

    }

    /**
     * Runs after the screen leaves view; the stored count is read afresh and compared with
     * oldDeck.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

    	// A changed deck count keeps the result 1 that updateFields set.
    	if(oldDeck.equals(PreferenceManager.getDefaultSharedPreferences(this).getString("decks", "6")))
    	{
    		setResult(RESULT_OK);
    	}
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {

	       // Displays up to 480 pixels high get no title bar and full-screen mode; both are
	       // requested before addPreferencesFromResource sets the content, as requestWindowFeature
	       // must come first.
	       int h = getWindow().getWindowManager().getDefaultDisplay().getHeight();
	    	if ( h <= 480)
	    	{
	    	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	}
	        super.onCreate(savedInstanceState);
	        addPreferencesFromResource(R.xml.settings);

	        advice = (ListPreference) getPreferenceScreen().findPreference("advice");
	        decks = (ListPreference) getPreferenceScreen().findPreference("decks");
	        style = (ListPreference) getPreferenceScreen().findPreference("style");
	        hit17 = (ListPreference) getPreferenceScreen().findPreference("hit17");
	        doubleKind = (ListPreference) getPreferenceScreen().findPreference("double_kind");
	        nick = (EditTextPreference)getPreferenceScreen().findPreference("userName");

	        // Read before updateFields, which calls oldDeck.equals and would fail on the initial
	        // null value.
	        oldDeck = PreferenceManager.getDefaultSharedPreferences(this).getString("decks", "6");

	        showCount = (ListPreference) getPreferenceScreen().findPreference("showCounting");
	        countView = (ListPreference) getPreferenceScreen().findPreference("countView");
	        countSystem = (ListPreference) getPreferenceScreen().findPreference("countSystem");
	        cheating = (ListPreference) getPreferenceScreen().findPreference("cheating");
	        // Called last so every field it touches has already been found.
	        updateFields();

	}
}
