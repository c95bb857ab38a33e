/*
 * Drives the running table from TableTest through the advice, card count and next-card features.
 * Cards are stacked before each deal, and settle lets timed steps pass. The first use of advice or
 * count shows a dialog. Accepting it lets the dialog return on the next click, while declining
 * stops it, and the tests check both answers and the clicks that follow.
 */
package com.valterix.android.blackjack.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;

/** Advice, card count and the next card, with their first-time dialogs. */
public class AdviceCountTest extends TableTest
{
	/** Leaves the table and forgets its saved shoe, so the next start deals from a new one. */
	private void leaveShoe()
	{
		leave();
		table.deleteFile(BlackJackView.FILE_GS);
	}

	private boolean lit(int id)
	{
		// A button counts as lit when its background was created from R.drawable.click.
		return shadowOf(table.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.click;
	}

	@Test
	public void adviceButtonAndItsFirstDialog() throws Exception
	{
		start();
		click(R.id.bet5_butt);
		stack("h5", "s4", "d5", "cT", "h2", "s6", "dK");
		click(R.id.deal_butt);
		settle(900);
		click(R.id.advice_butt);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Advice: Double", table.advTextView.getText().toString());
		click(R.id.hit_butt);
		settle(900);
		click(R.id.advice_butt);
		// After the negative answer, the third click shows no dialog and gives the advice straight
		// away.
		AlertDialog d = press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Advice: Hit", table.advTextView.getText().toString());
		click(R.id.hit_butt);
		settle(900);
		click(R.id.advice_butt);
		assertFalse(d.isShowing());
		assertEquals("Advice: Stand", table.advTextView.getText().toString());
		// Within 1000 ms of settling, the advice view is hidden again.
		settle(1000);
		assertFalse(shown(R.id.advice_view));
	}

	/** 6 decks, dealer hits soft 17, double on 10-11, no double after split, no surrender, no peek. */
	@Test
	public void advisedButtonLitByTheTableOfOtherRules() throws Exception
	{
		// The AF advice mode hides the advice button, so the advised move shows only as one lit
		// action button.
		start("advice", "AF", "decks", "6", "hit17", "H17", "double_kind", "D10", "doubleAfterSplit", false, "surrender", false, "style", "EUR");
		assertFalse(shown(R.id.advice_butt));
		String[][] hands = { { "h6", "s5", "dT", "c7" }, { "hA", "s7", "d3", "c4", "hT" }, { "h2", "s2", "d3", "c4" } };
		int[] advised = { R.id.hit_butt, R.id.stand_butt, R.id.hit_butt };
		for (int i = 0; i < hands.length; i++)
		{
			click(R.id.bet5_butt);
			stack(hands[i]);
			click(R.id.deal_butt);
			settle(900);
			// Exactly the advised button is lit, and the other three are not.
			for (int b : new int[] { R.id.hit_butt, R.id.stand_butt, R.id.double_butt, R.id.split_butt })
				assertEquals(i + ": " + b, b == advised[i], lit(b));
			if (i < hands.length - 1)
			{
				click(R.id.stand_butt);
				settle(2300);
				click(R.id.newRound_butt);
			}
		}
	}

	@Test
	public void countButtonAndItsFirstDialog() throws Exception
	{
		start();
		playRound();
		assertFalse(shown(R.id.count_text));
		click(R.id.count_butt);
		press(DialogInterface.BUTTON_POSITIVE);
		// Accepting the dialog shows the Hi-Lo count, and it hides again within 800 ms.
		assertEquals("Hi-Lo\n+1 / +0.5", table.countText.getText().toString());
		settle(800);
		assertFalse(shown(R.id.count_text));
		click(R.id.count_butt);
		// After the negative answer the count stays shown, and later clicks bring no dialog.
		AlertDialog d = press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shown(R.id.count_text));
		settle(800);
		click(R.id.count_butt);
		assertFalse(d.isShowing());
		assertTrue(shown(R.id.count_text));
	}

	@Test
	public void countModesViewsAndSystems() throws Exception
	{
		// Each case gives the display mode, the system, the view and the text expected after the
		// round, or null when nothing stays shown. With h2,s4,d7,cA, Hi-Opt II counts 1+2+1+0 =
		// +4.
		String[][] cases = { { "CtFull", "Hi-Opt II", "Run", "Running: +4" }, { "CtRound", "Hi-Opt I", "Both", "Count +1\n+0.5" },
				{ "CtFull", "KO", "True", "True: -1.0" }, { "CtNo", "Hi-Lo", "Full", null } };
		for (String[] c : cases)
		{
			start("showCounting", c[0], "countSystem", c[1], "countView", c[2]);
			click(R.id.bet5_butt);
			stack("h2", "s4", "d7", "cA");
			click(R.id.deal_butt);
			settle(900);
			assertEquals(c[1], c[0].equals("CtFull"), shown(R.id.count_text));
			click(R.id.stand_butt);
			settle(1300);
			assertEquals(c[1], c[3] != null, shown(R.id.count_text));
			assertEquals(c[1], c[3] != null, shown(R.id.count_butt));
			if (c[3] != null)
				assertEquals(c[3], table.countText.getText().toString());
			leaveShoe();
		}
	}

	@Test
	public void countAlwaysShownTakesInEachDealerCardAsItIsTurned() throws Exception
	{
		start("showCounting", "CtFull", "countSystem", "Hi-Lo", "countView", "Run");
		click(R.id.bet5_butt);
		stack("hT", "h7", "c9", "s3", "d2", "d4");
		click(R.id.deal_butt);
		settle(900);
		// Hi-Lo reads -1 from hT, h7 and c9, so the dealer's s3 is not counted yet. Turning it
		// gives 12 and a count of 0, and drawing d2 gives 14 and +1.
		assertEquals("Running: -1", table.countText.getText().toString());
		click(R.id.stand_butt);
		// the dealer's 12, then 14, before the round ends on 18
		String[] sums = { "12", "14" }, counts = { "Running: 0", "Running: +1" };
		for (int i = 0; i < sums.length; i++)
		{
			// Polls in 10 ms steps, up to 200 times, until the dealer shows the expected total.
			for (int t = 0; t < 200 && !table.dealerHandMess.getText().toString().equals(sums[i]); t++)
				settle(10);
			assertEquals(sums[i], counts[i], table.countText.getText().toString());
		}
	}

	@Test
	public void nextCardOnTheShoeButtonAlwaysOrNever() throws Exception
	{
		start();
		stack("h2", "s4");
		click(R.id.shoe_butt);
		assertTrue(shown(R.id.next_card));
		// The shoe button shows the top card only briefly; it is hidden again within 600 ms.
		assertEquals(R.drawable.c41, image(R.id.next_card));
		settle(600);
		assertFalse(shown(R.id.next_card));
		leaveShoe();

		start("cheating", "CheatFull");
		assertFalse(shown(R.id.next_card));
		click(R.id.bet5_butt);
		stack("h2", "s4", "d7", "cA", "h9");
		click(R.id.deal_butt);
		settle(900);
		// With CheatFull, the next card appears after the deal without any click.
		assertTrue(shown(R.id.next_card));
		assertEquals(R.drawable.c48, image(R.id.next_card));
		leaveShoe();

		start("cheating", "CheatNo");
		click(R.id.shoe_butt);
		assertFalse(shown(R.id.next_card));
	}
}
