/*
 * Drives the Settings screen from the table's menu and checks two things. The first is that it
 * opens only between rounds and that list and text preferences rewrite their titles to match the
 * chosen value. The second is that one pass of changes comes back to the table as a new shoe, new
 * buttons, counting, strategy pages and dealing rules. Each test uses openSettings and then back:
 * the table is paused and stopped while Settings runs, and it receives the result before it is
 * restarted and resumed.
 */
package com.valterix.android.blackjack.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Menu > Settings between rounds only; titles follow the choices; each setting takes effect at the table. */
public class SettingsTest extends TableTest
{
	static final int SETTINGS = 2, TABLES = 3, COUNT = 9; // BlackJackView's private MENU_* ids

	IntentForResult request;

	/**
	 * Opens Settings as the table would launch it: it takes the activity started for result, with
	 * request code 0. It stops the table and builds Settings from that same intent, so the intent
	 * can later be handed back as the result.
	 */
	private Settings openSettings()
	{
		shadowOf(table).clickMenuItem(SETTINGS);
		request = shadowOf(table).getNextStartedActivityForResult();
		assertEquals(0, request.requestCode);
		// Pausing and stopping here matches what a real activity launch does, so back() can call
		// restart(), which needs a stopped activity.
		controller.pause().stop();
		return Robolectric.buildActivity(Settings.class, request.intent).setup().get();
	}

	/** Back from Settings: for an app of this target the result comes before onRestart/onStart. */
	private void back(Settings s)
	{
		s.finish();
		// Whatever result code Settings set is handed back to the table.
		shadowOf(table).receiveResult(request.intent, shadowOf(s).getResultCode(), null);
		controller.restart().resume();
		settle(300);
	}

	private void deal(String... cards) throws Exception
	{
		// A 5 chip is bet on each deal, and the stacked cards are dealt in order.
		click(R.id.bet5_butt);
		stack(cards);
		click(R.id.deal_butt);
		settle(900);
	}

	@Test
	public void betweenRoundsOnlyAndTitlesFollowTheChoices() throws Exception
	{
		start();
		deal("h9", "sK", "dT", "c7");
		// In the middle of a hand the menu item only shows a toast and starts nothing.
		shadowOf(table).clickMenuItem(SETTINGS);
		assertEquals(table.getString(R.string.toast_between), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(table).getNextStartedActivityForResult());
		click(R.id.stand_butt);
		settle(1300);
		Settings s = openSettings();
		// Each pair is a preference key and the fragment of its title string names.
		String[][] lists = { { "advice", "advice" }, { "style", "style" }, { "hit17", "hit17" }, { "double_kind", "double" },
				{ "countSystem", "countsyst" }, { "countView", "countview" }, { "cheating", "cheat" }, { "showCounting", "count" } };
		for (String[] l : lists)
		{
			ListPreference p = (ListPreference) s.findPreference(l[0]);
			for (int n = 0; n < p.getEntryValues().length; n++)
			{
				p.setValue(p.getEntryValues()[n].toString());
				// The nth entry value is expected to have its title in the string
				// sett_<fragment>_title<n+1>. For example, the second value of "decks"-style lists
				// maps to title2, such as sett_hit17_title2 for hit17.
				int title = s.getResources().getIdentifier("sett_" + l[1] + "_title" + (n + 1), "string", s.getPackageName());
				assertEquals(p.getValue(), s.getString(title), p.getTitle());
			}
		}
		assertFalse(s.findPreference("countView").isEnabled());
		((EditTextPreference) s.findPreference("userName")).setText("Ann");
		assertEquals("Nickname: Ann", s.findPreference("userName").getTitle());
		// Changing only the nickname leaves the result cancelled. Changing the number of decks
		// sets result code 1.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
		((ListPreference) s.findPreference("decks")).setValue("4");
		assertEquals("Number of decks: 4", s.findPreference("decks").getTitle());
		assertEquals(1, shadowOf(s).getResultCode());
	}

	@Test
	public void everySettingTakesEffectAtTheTableWithANewShoe() throws Exception
	{
		start();
		Settings s = openSettings();
		// Only insurance and preventFromSleeping are checked; the other five boxes are unchecked.
		for (String key : new String[] { "isSound", "insurance", "doubleBet", "hitStand", "showSumm", "doubleAfterSplit", "preventFromSleeping" })
			((CheckBoxPreference) s.findPreference(key)).setChecked(key.equals("insurance") || key.equals("preventFromSleeping"));
		String[][] lists = { { "decks", "2" }, { "style", "EUR" }, { "hit17", "H17" }, { "double_kind", "D10" }, { "advice", "AN" },
				{ "showCounting", "CtFull" }, { "countSystem", "KO" }, { "countView", "True" }, { "cheating", "CheatFull" } };
		for (String[] l : lists)
			((ListPreference) s.findPreference(l[0])).setValue(l[1]);
		back(s);

		// The 2 decks chosen give a fresh shoe of 2 × 52 = 104 cards.
		assertEquals(104, gameState().getShoe().size());
		assertEquals(AudioManager.STREAM_RING, table.getVolumeControlStream());
		assertTrue(BlackJackView.wakeLock.isHeld());
		assertFalse(shown(R.id.doub_bet_butt));
		assertFalse(shown(R.id.advice_butt));
		assertTrue(table.countText.getText().toString().startsWith("True: "));
		assertTrue(page(COUNT).contains("> KO <"));
		String strat = page(TABLES);
		assertTrue(strat, strat.contains("2 decks<br> Dealer rule: H17, Double: 10, 11 only, no double after split, surrender, European style"));

		// The player gets 5+4 = 9 against the dealer's ace, so insurance is offered first. Double
		// stays disabled under D10, the pad is off, and no sum is shown. The next-card view shows
		// h3, the card after the four dealt.
		deal("h5", "s4", "dA", "c5", "h3");
		assertTrue(shown(R.id.insur_butt));
		click(R.id.insurNo_butt);
		settle(100);
		assertTrue(shown(R.id.hit_butt));
		assertFalse(table.findViewById(R.id.double_butt).isEnabled());
		assertTrue(table.findViewById(R.id.surr_butt).isEnabled());
		assertFalse(table.findViewById(R.id.hit_stand_butt).isEnabled());
		assertEquals("", table.playerHandMess[0].getText().toString());
		assertTrue(shown(R.id.next_card));
		assertEquals(R.drawable.c42, image(R.id.next_card));
	}
}
