package com.valterix.android.blackjack.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Played on the table: betting, the deal, play, the dealer's turn and settlement,
 * insurance and even money, and the new round button. Cards are stacked on the shoe.
 */
public class PlayTest extends TableTest
{
	/** Bets 25 on a fresh table; the balance starts at one deposit, 500 in the ad version. */
	private void startWith25(Object... prefs)
	{
		start(prefs);
		click(R.id.bet25_butt);
	}

	/** Stacks the cards and deals them, waiting out the opening flip. */
	private void deal(String... cards) throws Exception
	{
		stack(cards);
		click(R.id.deal_butt);
		settle(500);
	}

	/** Lets the dealer play: the hole card, then one second per card drawn, then the round's end. */
	private void dealerDraws(int cards)
	{
		settle(1300 + 1000 * cards);
	}

	/** Waits out the player's last card and the dealer's idle tick after a bust or a double. */
	private void afterLastCard()
	{
		settle(1400);
	}

	/** Clicks only what a user could: a view on show and enabled. */
	@Override
	protected void click(View v)
	{
		assertTrue(v.isShown() && v.isEnabled());
		super.click(v);
	}

	/** A card counted twice or a suspicious balance would have shown the exception dialog. */
	@After
	public void noErrorDialog()
	{
		assertNull(ShadowDialog.getLatestDialog());
	}

	private void newRound()
	{
		click(R.id.newRound_butt);
	}

	/** A touch on the hit/stand pad, moving dx, dy before it is released. */
	private void pad(float dx, float dy)
	{
		View v = table.findViewById(R.id.hit_stand_butt);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
		settle(450);
	}

	private String text(int res)
	{
		return table.getString(res);
	}

	private static String of(TextView v)
	{
		return v.getText().toString();
	}

	private static int image(ImageView v)
	{
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private boolean enabled(int id)
	{
		return table.findViewById(id).isEnabled();
	}

	/** Checks the balance and its label. */
	private void balance(double total)
	{
		assertEquals(total, table.total, 0);
		assertEquals(text(R.string.total) + total, of(table.totalView));
	}

	// Betting

	@Test
	public void chipsAddUpDoubleAndClearAndABetOverTheBalanceIsCut()
	{
		start("total", 120);
		click(R.id.bet1_butt);
		click(R.id.bet5_butt);
		click(R.id.bet25_butt);
		assertEquals("$31", of(table.betViewDown));
		click(R.id.doub_bet_butt);
		assertEquals("$62", of(table.betViewDown));
		click(R.id.zero_bet_butt);
		assertEquals("0", of(table.betViewDown));
		click(R.id.bet100_butt);
		click(R.id.bet25_butt);
		assertEquals(120, table.bet);
		balance(120);
		assertEquals(text(R.string.toast_nomoney), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void afterFeedbackABetOverTheBalanceGetsADeposit()
	{
		start("total", 120, "feedBackLeft", true);
		click(R.id.bet100_butt);
		click(R.id.doub_bet_butt);
		assertEquals(200, table.bet);
		balance(5120);
		assertEquals(text(R.string.toast_autodeposit), ShadowToast.getTextOfLatestToast());
	}

	// The deal

	@Test
	public void dealAsksForABetShufflesWhenTheCutCardIsOutAndFlipsTheCards() throws Exception
	{
		start();
		click(R.id.deal_butt);
		assertEquals(text(R.string.toast_makebet), ShadowToast.getTextOfLatestToast());
		assertFalse(shown(R.id.hit_butt));

		click(R.id.bet25_butt);
		click(R.id.deal_butt);
		assertEquals(text(R.string.shuffle), of(table.advTextView));
		stack("hT", "h2", "c7", "sK", "d5");
		while (gameState().getShoe().size() > 28)
			gameState().getShoe().remove(28);
		settle(2200);
		assertEquals(View.INVISIBLE, table.cutCardView.getVisibility());
		assertEquals(R.drawable.c49, image(table.playHandView[7]));
		assertEquals(R.drawable.c0, image(table.dealHandView[1]));
		assertEquals("12", of(table.playerHandMess[0]));
		assertEquals("", of(table.dealerHandMess));

		click(R.id.hit_butt);
		settle(450);
		assertEquals(View.VISIBLE, table.cutCardView.getVisibility());
		click(R.id.stand_butt);
		dealerDraws(0);
		assertEquals(text(R.string.push), of(table.playerHandMess[0]));
		balance(500);
		newRound();
		click(R.id.deal_butt);
		assertEquals(text(R.string.shuffle), of(table.advTextView));
	}

	@Test
	public void usDealerPeeksForNaturals() throws Exception
	{
		startWith25();
		deal("hT", "h9", "cT", "sA"); // the dealer's blackjack is turned at once
		settle(450);
		assertEquals(text(R.string.blackjack), of(table.dealerHandMess));
		assertEquals(text(R.string.lose), of(table.playerHandMess[0]));
		assertTrue(shown(R.id.newRound_butt));
		newRound();
		deal("hA", "hK", "c9", "s7");
		assertEquals(text(R.string.blackjack), of(table.playerHandMess[0]));
		newRound();
		deal("dA", "dK", "cK", "cA");
		assertEquals(text(R.string.push), of(table.playerHandMess[0]));
		balance(500 - 25 + 37.5);
		assertEquals("3/1/1/1/1/1/1/", table.statistic.getStatisticString());
	}

	@Test
	public void eurDealerNaturalShowsOnlyAfterThePlayerActs() throws Exception
	{
		startWith25("style", "EUR");
		deal("hT", "h9", "cT", "sA"); // the dealer's blackjack stays hidden
		assertTrue(enabled(R.id.hit_butt));
		assertEquals("", of(table.dealerHandMess));
		click(R.id.stand_butt);
		dealerDraws(0);
		assertEquals(text(R.string.blackjack), of(table.dealerHandMess));
		assertEquals(text(R.string.lose), of(table.playerHandMess[0]));
		newRound();
		deal("hA", "hK", "sK", "cA");
		assertEquals(text(R.string.push), of(table.playerHandMess[0]));
		balance(475);
	}

	// Play

	@Test
	public void padTapHitsSwipeStandsAndABustEndsTheHand() throws Exception
	{
		startWith25();
		deal("hT", "h2", "c9", "s8", "d3", "d4");
		pad(0, 0);
		assertEquals("15", of(table.playerHandMess[0]));
		pad(0, 60); // a swipe up or down does nothing
		assertEquals(3, gameState().getPlayerHand()[0].size());
		click(R.id.hit_butt);
		settle(450);
		assertEquals("19", of(table.playerHandMess[0]));
		pad(60, 0);
		dealerDraws(0);
		assertEquals(text(R.string.win), of(table.playerHandMess[0]));
		balance(525);
		newRound();
		deal("sT", "h6", "c7", "sK", "dK");
		click(R.id.hit_butt);
		afterLastCard();
		dealerDraws(0);
		assertEquals(text(R.string.bust), of(table.playerHandMess[0]));
		assertEquals("17", of(table.dealerHandMess));
		assertEquals(2, gameState().getDealerHand().size());
		balance(500);
		assertEquals("2/1/0/1/0/0/0/", table.statistic.getStatisticString());
	}

	@Test
	public void doubleOnAnyTwoTakesOneCardAndPaysOnTheDoubledBet() throws Exception
	{
		startWith25();
		deal("h5", "h4", "c9", "s7", "dT", "d8");
		click(R.id.double_butt);
		assertFalse("no hit while the doubled card flips", enabled(R.id.hit_butt));
		balance(450);
		afterLastCard();
		assertFalse(enabled(R.id.hit_butt));
		dealerDraws(1);
		assertEquals(text(R.string.win), of(table.playerHandMess[0]));
		assertEquals(text(R.string.bust_), of(table.dealerHandMess));
		balance(550);
	}

	@Test
	public void doubleOnNineToElevenOnlyAndSurrenderWithoutDoubleAfterSplit() throws Exception
	{
		startWith25("double_kind", "D9", "doubleAfterSplit", false);
		deal("h5", "h3", "c9", "s7");
		assertFalse(enabled(R.id.double_butt));
		click(R.id.surr_butt);
		assertEquals(text(R.string.surrender), of(table.playerHandMess[0]));
		balance(487.5);
		newRound();
		deal("d5", "d4", "cT", "s8");
		assertTrue(enabled(R.id.double_butt));
	}

	@Test
	public void doubleOnTenAndElevenOnly() throws Exception
	{
		startWith25("double_kind", "D10");
		deal("h5", "h4", "c9", "s7");
		assertFalse(enabled(R.id.double_butt));
		click(R.id.surr_butt);
		newRound();
		deal("d6", "d4", "cT", "s8");
		assertTrue(enabled(R.id.double_butt));
	}

	// Split hands are settled one by one

	@Test
	public void splitHandsPlayInTurnAndSplitAcesGetOneCardEach() throws Exception
	{
		startWith25();
		// Hand 0 gets 5 and busts on T; hand 1 gets 3 and doubles to 21 against 17.
		deal("h8", "s8", "cT", "s7", "d5", "dT", "d3", "dQ");
		click(R.id.split_butt);
		assertFalse("no hit while the split cards flip", enabled(R.id.hit_butt));
		balance(450);
		settle(1300);
		assertEquals("13", of(table.playerHandMess[1]));
		click(R.id.hit_butt);
		settle(1300);
		assertEquals(text(R.string.bust), of(table.playerHandMess[1]));
		assertEquals("11", of(table.playerHandMess[0]));
		click(R.id.double_butt);
		afterLastCard();
		dealerDraws(0);
		assertEquals(text(R.string.win), of(table.playerHandMess[0]));
		balance(525);
		assertEquals("2/1/0/1/0/0/0/", table.statistic.getStatisticString());

		newRound();
		// One card each, 21 paid 1:1 and 16 lost against 19, the dealer playing at once.
		deal("hA", "sA", "c9", "cJ", "dK", "h5");
		click(R.id.split_butt);
		settle(1300);
		dealerDraws(0);
		assertEquals(2, gameState().getPlayerHand()[1].size());
		assertEquals(text(R.string.win), of(table.playerHandMess[1]));
		assertEquals(text(R.string.lose), of(table.playerHandMess[0]));
		balance(525);

		newRound();
		// Both hands double and bust: each is counted once.
		deal("c8", "d8", "hQ", "h7", "sK", "sQ", "s5", "cK");
		click(R.id.split_butt);
		settle(1300);
		click(R.id.double_butt);
		afterLastCard();
		click(R.id.double_butt);
		afterLastCard();
		dealerDraws(0);
		balance(425);
		assertEquals("6/4/0/2/0/0/0/", table.statistic.getStatisticString());
	}

	// The dealer's turn and settlement

	@Test
	public void dealerStandsOnSoft17AndPushes() throws Exception
	{
		startWith25();
		deal("hT", "h7", "cA", "s6", "d2");
		click(R.id.stand_butt);
		dealerDraws(0);
		assertEquals(2, gameState().getDealerHand().size());
		assertEquals("17", of(table.dealerHandMess));
		assertEquals(text(R.string.push), of(table.playerHandMess[0]));
		balance(500);
	}

	@Test
	public void dealerHitsSoft17AndHidesSumsWhenAsked() throws Exception
	{
		startWith25("hit17", "H17", "showSumm", false);
		deal("hT", "h8", "cA", "s6", "d2");
		assertEquals("", of(table.playerHandMess[0]));
		click(R.id.stand_butt);
		dealerDraws(1);
		assertEquals(3, gameState().getDealerHand().size());
		assertEquals("", of(table.dealerHandMess));
		assertEquals(text(R.string.lose), of(table.playerHandMess[0]));
		balance(475);
		assertEquals("1/1/0/0/0/0/0/", table.statistic.getStatisticString());

		newRound();
		// Split 8s: the first hand stands on 18, the second busts; the dealer still hits A,6 to 20.
		deal("c8", "s8", "h6", "sA", "dT", "d5", "dK", "d3");
		click(R.id.split_butt);
		settle(1300);
		click(R.id.stand_butt);
		settle(1300);
		click(R.id.hit_butt);
		afterLastCard();
		dealerDraws(1);
		assertEquals(3, gameState().getDealerHand().size());
		assertEquals(text(R.string.lose), of(table.playerHandMess[1]));
		balance(425);
	}

	// Insurance and even money

	@Test
	public void insuranceCostsHalfAndPaysTwoToOneAndEvenMoneyPaysAtOnce() throws Exception
	{
		startWith25("insurance", true);
		deal("hT", "h6", "cA", "sK");
		assertTrue(shown(R.id.insur_butt));
		assertTrue(shown(R.id.insurNo_butt));
		assertFalse(shown(R.id.hit_butt));
		click(R.id.insur_butt);
		assertEquals(text(R.string.ins_won) + " 25", of(table.insurTextView));
		balance(500);
		newRound();
		deal("dA", "hK", "sA", "s9");
		assertTrue(shown(R.id.even_butt));
		click(R.id.even_butt);
		assertEquals(text(R.string.blackjack), of(table.playerHandMess[0]));
		balance(525);
	}

	@Test
	public void eurInsuranceIsPaidOnceWhenThePlayerBusts() throws Exception
	{
		startWith25("insurance", true, "style", "EUR");
		// The player busts; the dealer's blackjack then pays the insurance.
		deal("hT", "h6", "cA", "sK", "d9");
		click(R.id.insur_butt);
		balance(462.5);
		click(R.id.hit_butt);
		afterLastCard();
		dealerDraws(0);
		assertEquals(text(R.string.ins_won) + " 25", of(table.insurTextView));
		balance(500);

		newRound();
		// A doubled hand still wins the insurance on the round's bet.
		deal("h5", "h4", "dA", "cQ", "s9");
		click(R.id.insur_butt);
		click(R.id.double_butt);
		afterLastCard();
		dealerDraws(0);
		assertEquals(text(R.string.ins_won) + " 25", of(table.insurTextView));
		balance(475);
	}

	// The new round button

	@Test
	public void newRoundClearsTheTableAndKeepsTheBet() throws Exception
	{
		startWith25();
		deal("hT", "h6", "cT", "s7");
		click(R.id.surr_butt);
		assertTrue(shown(R.id.newRound_butt));
		assertFalse(shown(R.id.bet25_butt));
		newRound();
		assertFalse(shown(R.id.newRound_butt));
		assertTrue(shown(R.id.bet25_butt));
		assertTrue(shown(R.id.deal_butt));
		assertEquals("$25", of(table.betViewDown));
		assertEquals("", of(table.playerHandMess[0]));
		assertEquals(R.drawable.clear_card, image(table.playHandView[7]));
	}
}
