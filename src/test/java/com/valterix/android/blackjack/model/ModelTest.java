/*
 * Checks the blackjack model through its public calls: hand totals and splits, a round on a
 * GameState whose shoe is stacked from the top, counts per counting system, the count table's HTML
 * and statistics strings. Cards are written as a suit letter then a rank, with T for ten.
 */
package com.valterix.android.blackjack.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valterix.android.blackjack.view.BlackJackView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game's rules: hand sums and splits, the round's actions, counts per system, statistics. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest
{
	@Before
	public void tableRunning()
	{
		// countsPerSystem sets this shared static flag, and while it is set countNewCard counts
		// nothing, so every later test needs it cleared first.
		BlackJackView.isGameTryToStop = false;
	}

	private static Hand hand(String... cards)
	{
		Hand h = new Hand();
		h.addAll(Arrays.asList(cards));
		return h;
	}

	@Test
	public void handSumsAndSplits()
	{
		// A,9,A must count both aces low to reach 21. A,6 is expected as 107 but A,6,9 as a plain
		// 16, and a busted Q,5,T keeps its real 25.
		assertEquals(221, hand("sK", "hA").sum());
		assertEquals(21, hand("s5", "h6", "dK").sum());
		assertEquals(21, hand("sA", "h9", "dA").sum());
		assertEquals(107, hand("sA", "h6").sum());
		assertEquals(16, hand("sA", "h6", "d9").sum());
		assertEquals(102, hand("sA", "hA").sum());
		assertEquals(12, hand("sA", "h5", "d5", "cA").sum());
		assertEquals(25, hand("sQ", "h5", "dT").sum());

		assertTrue(hand("s8", "h8").isSplitable());
		assertTrue(hand("sT", "hK").isSplitable());
		assertFalse(hand("sA", "hK").isSplitable());
		assertFalse(hand("s9", "h8", "d9").isSplitable());
	}

	@Test
	public void roundDealHitDoubleSplitBust()
	{
		GameState gs = new GameState(1, 500);
		// Inserting at index 0 puts these cards on top of the shoe: the player gets s8,h8, the
		// dealer gets dK,c6, and later draws take d3, s2, hK and c9 in turn.
		gs.getShoe().addAll(0, Arrays.asList("s8", "h8", "dK", "c6", "d3", "s2", "hK", "c9"));
		gs.setNewRound(10);
		gs.checkAction(DealingAction.DEAL);
		assertEquals(Arrays.asList("s8", "h8"), gs.getPlayerHand()[0]);
		assertEquals(Arrays.asList("dK", "c6"), gs.getDealerHand());
		assertEquals(10, gs.getPlayerHand()[0].getBet());
		assertEquals(56, gs.getShoe().size());

		gs.checkAction(DealingAction.SPLIT);
		assertEquals(2, gs.getNumHand());
		assertEquals(Arrays.asList("s8"), gs.getPlayerHand()[0]);
		assertEquals(Arrays.asList("h8"), gs.getPlayerHand()[1]);
		assertEquals(10, gs.getPlayerHand()[1].getBet());

		// Doubling hand 0 draws d3 and raises that hand's bet to 20, while the round's bet stays
		// 10.
		gs.checkAction(DealingAction.DOUBLE);
		assertEquals(Arrays.asList("s8", "d3"), gs.getPlayerHand()[0]);
		assertEquals(20, gs.getPlayerHand()[0].getBet());
		assertEquals(10, gs.getBet());
		assertEquals(DealingAction.DOUBLE, gs.getAction());

		// Hand 1 draws s2 (8+2=10) and then hK (20), and both draws leave the action at HIT. c9
		// makes 29, and the action becomes BUST.
		gs.setCurHand(1);
		gs.checkAction(DealingAction.HIT);
		assertEquals(DealingAction.HIT, gs.getAction());
		gs.checkAction(DealingAction.HIT);
		assertEquals(20, gs.getPlayerHand()[1].sum());
		assertEquals(DealingAction.HIT, gs.getAction());
		gs.checkAction(DealingAction.HIT);
		assertEquals(DealingAction.BUST, gs.getAction());

		// The dealer draws the ace onto K,6 and reaches 17.
		gs.getShoe().add(0, "sA");
		gs.checkAction(DealingAction.DEALER_HIT);
		assertEquals(17, gs.getDealerHand().sum());
		assertEquals(DealingAction.BUST, gs.getAction());
	}

	@Test
	public void softHandHitDoesNotBust()
	{
		GameState gs = new GameState(1, 500);
		gs.getShoe().addAll(0, Arrays.asList("sA", "h2", "dK", "c6", "h3"));
		gs.setNewRound(5);
		gs.checkAction(DealingAction.DEAL);
		// The player's A,2 draws h3. A,2,3 is expected as 106, and the action stays HIT.
		gs.checkAction(DealingAction.HIT);
		assertEquals(106, gs.getPlayerHand()[0].sum());
		assertEquals(DealingAction.HIT, gs.getAction());
	}

	/** Deals the cards out of the shoe as the table counts them. */
	private static Shoe dealt(int decks, String... cards)
	{
		Shoe shoe = new Shoe(decks);
		shoe.initShoeCount();
		for (String c : cards)
		{
			shoe.remove(c);
			assertEquals(1, shoe.countNewCard(c));
		}
		return shoe;
	}

	@Test
	public void countsPerSystem()
	{
		String[] cards = { "s2", "h4", "d5", "c7", "sK", "hA" };
		Shoe one = dealt(1, cards);
		assertEquals(1, one.getCount(CountSystem.HILO));
		assertEquals(1, one.getCount(CountSystem.HIOPT1));
		assertEquals(4, one.getCount(CountSystem.HIOPT2));
		// KO counts 2, 4, 5 and 7 up and K and A down, which is +2, but it starts from a non-zero
		// value, so the start is read from a freshly counted shoe.
		int koStart = dealt(1).getCount(CountSystem.KO);
		assertEquals(koStart + 2, one.getCount(CountSystem.KO));

		Shoe three = dealt(3, cards);
		assertEquals(1, three.getCount(CountSystem.HILO));
		assertEquals(1, three.getCount(CountSystem.HIOPT1));
		assertEquals(4, three.getCount(CountSystem.HIOPT2));
		assertEquals(dealt(3).getCount(CountSystem.KO) + 2, three.getCount(CountSystem.KO));
		assertEquals(0, dealt(3).getCount(CountSystem.HILO));

		// the same card twice from a single deck cannot be counted
		assertEquals(-1, one.countNewCard("s2"));
		// While the stop flag is set, a 3 is not counted: the answer is 0 and Hi-Lo stays at 1.
		BlackJackView.isGameTryToStop = true;
		assertEquals(0, three.countNewCard("s3"));
		assertEquals(1, three.getCount(CountSystem.HILO));
	}

	@Test
	public void countTableHtml()
	{
		Shoe shoe = dealt(2, "hA", "sA", "h9");
		String html = shoe.createCountTableView(RuntimeEnvironment.getApplication(), CountSystem.HIOPT2);
		assertTrue(html, html.startsWith("<"));
		assertTrue(html.contains("Decks:<font color=\"#ff0000\"; size=\"+1\"> 2 </font>"));
		assertTrue(html.contains("HIOPT2"));
		assertTrue(html.contains("Count<br/>0 </div>"));
		assertTrue(html.contains("<tr class=\"ZERRstyle\">\n<td class=\"name_style\"> A </td>\n"
				+ "<td> 1 </td>\n<td> 2 </td>\n<td> 2 </td>\n<td> 1 </td>\n<td class=\"name_style\"> 6 </td>\n<td> 0 </td>\n</tr>"));
		assertTrue(html.contains("<tr class=\"TWOstyle\">\n<td class=\"name_style\"> 4 </td>\n"));
		assertTrue(html.contains("<tr class=\"TWO-style\">\n<td class=\"name_style\"> K </td>\n"));
		assertTrue(html.endsWith("</html>"));
	}

	@Test
	public void statisticRoundTrip()
	{
		Statistic st = new Statistic();
		st.upate(1, true);
		st.upate(1, false);
		st.upate(2, true);
		st.upate(3, false);
		assertEquals("4/1/1/2/1/1/0/", st.getStatisticString());
		Statistic back = new Statistic(st.getStatisticString());
		assertEquals(st.toString(), back.toString());
		assertTrue(back.toString(RuntimeEnvironment.getApplication()).contains(" 2 ( 50% )"));
	}
}
