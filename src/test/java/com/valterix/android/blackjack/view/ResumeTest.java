/*
 * Plays a won round and then leaves the next hand mid-play, restarts the table with the in-memory
 * game state cleared, and checks that the cards, sums, bet, balance and statistics come back. The
 * hand is then finished to show that play resumes from the restored state. With the first two
 * stacked cards going to the player and the next two to the dealer, 9+K beats T+7 to reach 525.
 * The 25 bet is taken at the second deal, leaving 500. Hitting 9+5 with the 2 makes 16.
 */
package com.valterix.android.blackjack.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** A hand left mid-play, the balance, the bet and the statistics survive a restart. */
public class ResumeTest extends TableTest
{
	@Test
	public void aHandLeftMidPlayIsBackAfterARestart() throws Exception
	{
		start();
		click(R.id.bet25_butt);
		stack("h9", "sK", "dT", "c7");
		click(R.id.deal_butt);
		settle(900);
		click(R.id.stand_butt);
		settle(1300);
		click(R.id.newRound_butt);
		stack("h9", "s5", "dT", "c7", "h2");
		click(R.id.deal_butt);
		settle(900);
		click(R.id.hit_butt);
		settle(900);
		leave();
		// the game state held in memory goes with the process
		Field gs = BlackJackView.class.getDeclaredField("GS");
		gs.setAccessible(true);
		gs.set(null, null);

		start();
		assertEquals("16", table.playerHandMess[0].getText().toString());
		assertEquals(R.drawable.c48, image(R.id.player_hand7));
		assertEquals(R.drawable.c41, image(R.id.player_hand9));
		assertEquals(R.drawable.c36, image(R.id.dealer_hand0));
		assertEquals(R.drawable.c0, image(R.id.dealer_hand1));
		assertEquals(" Bet: $25", table.betViewUp.getText().toString());
		// The balance is 500 both here and after the loss, because the stake left the balance at
		// the deal.
		assertEquals(500, table.total, 0);
		assertEquals("1/0/0/1/0/0/0/", table.statistic.getStatisticString());
		assertTrue(table.findViewById(R.id.stand_butt).isEnabled());
		click(R.id.stand_butt);
		settle(1300);
		assertEquals("Lose", table.playerHandMess[0].getText().toString());
		assertEquals("17", table.dealerHandMess.getText().toString());
		assertEquals(500, table.total, 0);
		assertEquals("2/1/0/1/0/0/0/", table.statistic.getStatisticString());
	}
}
