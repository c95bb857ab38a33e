/*
 * Opens the table's menu items by their numeric ids and checks what they produce: the strategy and
 * count pages, statistics and their clearing, deposits with the feedback dialog, help, info and
 * quit.
 */
package com.valterix.android.blackjack.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu's tables, statistics, deposit, help, info and quit. */
public class MenuTest extends TableTest
{
	// BlackJackView's private MENU_* ids
	static final int DEPOSIT = 1, TABLES = 3, HELP = 4, INFO = 5, QUIT = 8, COUNT = 9, STATISTIC = 10;

	/**
	 * Clicks a menu item, lets 50 ms pass, and returns the text of the TextView inside the
	 * dialog's ScrollView.
	 */
	private String dialogText(int menuId)
	{
		shadowOf(table).clickMenuItem(menuId);
		settle(50);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ((TextView) ((ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0)).getText().toString();
	}

	@Test
	public void strategyAndCountTables() throws Exception
	{
		start();
		click(R.id.bet5_butt);
		stack("h2", "s4", "d7", "cA");
		click(R.id.deal_butt);
		settle(900);
		String strat = page(TABLES);
		assertTrue(strat, strat.contains("1 deck<br> Dealer rule: S17, Double: any two cards, double after split, surrender, US style"));
		assertTrue(strat, strat.contains("<tr><td class=\"name_style\">11</td><td class=\"D_style\">D</td>"));
		// The count of 2 comes from h2, s4 and d7 (+1, +1, 0), which shows the dealer's cA is not
		// counted yet.
		String count = page(COUNT);
		assertTrue(count, count.contains("HILO"));
		assertTrue(count, count.contains("Count<br/>2 </div>"));
		assertTrue(count, count.contains("<td class=\"name_style\"> 2 </td>\n<td> 1 </td>\n<td> 1 </td>\n<td> 1 </td>\n<td> 0 </td>\n"
				+ "<td class=\"name_style\"> 3 </td>\n<td> 1 </td>"));
	}

	@Test
	public void strategyTableReadsTheLastBlockOfTheLargestFile() throws Exception
	{
		// Picks whichever of the 1D, 2D and 4D asset files is largest.
		File largest = null;
		for (String f : new String[] { "1D", "2D", "4D" })
			if (largest == null || new File("src/main/assets", f).length() > largest.length())
				largest = new File("src/main/assets", f);
		List<String> lines = Files.readAllLines(largest.toPath());
		int b = lines.size() - 1;
		// Walks back from the end to the last line starting with a digit and "D_". Its '_' fields
		// set the decks, dealer rule, double kind, double after split, surrender and style
		// preferences.
		while (!lines.get(b).matches("\\dD_.*"))
			b--;
		String[] rule = lines.get(b).split("_");
		start("decks", rule[0].substring(0, 1), "hit17", rule[1], "double_kind", rule[2], "doubleAfterSplit", rule[3].equals("DAS"),
				"surrender", !rule[4].equals("NS"), "style", rule[5].equals("EU") ? "EUR" : "US");
		String row = "<tr><td class=\"name_style\">A,A</td>";
		String[] aa = lines.get(b + 33).split(" ");
		assertEquals("A,A", aa[0]);
		for (int i = 1; i < aa.length; i++)
			row += "<td class=\"" + aa[i].charAt(0) + "_style\">" + aa[i] + "</td>";
		String strat = page(TABLES);
		assertTrue(strat, strat.contains("dealer edge for these rules: " + lines.get(b + 1) + "</p>"));
		assertTrue(strat, strat.contains(row + "</tr>"));
	}

	@Test
	public void statisticsAndClear() throws Exception
	{
		// The saved string starts at 4 hands with 2 dealer wins (50%). The round played here adds
		// a dealer win, giving 3 of 5, which is 60%.
		start("statistic", "4/2/1/1/0/1/0/");
		String s = dialogText(STATISTIC);
		assertTrue(s, s.startsWith("Hands played: 4\n\n  Dealer won: 2 ( 50% )"));
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		playRound();
		s = dialogText(STATISTIC);
		assertTrue(s, s.startsWith("Hands played: 5\n\n  Dealer won: 3 ( 60% )"));
		// The negative button clears the statistics, and leaving the table then stores the
		// all-zero string.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(dialogText(STATISTIC).startsWith("Hands played: 0\n"));
		press(DialogInterface.BUTTON_POSITIVE);
		leave();
		assertEquals("0/0/0/0/0/0/0/", PreferenceManager.getDefaultSharedPreferences(table).getString("statistic", ""));
	}

	@Test
	public void depositAndTheFeedbackDialog() throws Exception
	{
		start();
		// Each deposit adds 500 whichever button is pressed, and the third deposit shows no
		// dialog.
		assertEquals(500, table.total, 0);
		shadowOf(table).clickMenuItem(DEPOSIT);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1000, table.total, 0);
		shadowOf(table).clickMenuItem(DEPOSIT);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1500, table.total, 0);
		shadowOf(table).clickMenuItem(DEPOSIT);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(2000, table.total, 0);
		assertEquals("Total: $2000.0", table.totalView.getText().toString());
		leave();

		start("firstFeedback", true);
		shadowOf(table).clickMenuItem(DEPOSIT);
		press(DialogInterface.BUTTON_NEUTRAL);
		Intent market = shadowOf(table).getNextStartedActivity();
		assertEquals("market://details?id=com.valterix.android.blackjack.view", market.getDataString());
		assertEquals(7000, table.total, 0);
		shadowOf(table).clickMenuItem(DEPOSIT);
		assertEquals(12000, table.total, 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(table).getBoolean("feedBackLeft", false));
	}

	@Test
	public void helpInfoAndQuit() throws Exception
	{
		start();
		assertEquals(table.getString(R.string.help_message), dialogText(HELP));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(table.getString(R.string.welcome_instructions), dialogText(INFO));
		press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(table).clickMenuItem(QUIT);
		assertTrue(table.isFinishing());
	}
}
