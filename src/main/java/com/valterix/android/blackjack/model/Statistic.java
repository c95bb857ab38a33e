/*
 * Keeps running counts of round outcomes and their blackjack subsets, stores them as one
 * slash-separated string and formats them as text. The String constructor parses exactly the field
 * order that getStatisticString writes, so the two must change together. upate adds one round per
 * call, and both toString methods only read the counters.
 */
package com.valterix.android.blackjack.model;

import android.content.Context;

import com.valterix.ads.R;

import java.io.Serializable;

/**
 * Class represents Statistic - set of numbers which count BJs. 
 * Statistic keeps total number of hands as well as dealer/ player wins.
 *  
 */
public class Statistic implements Serializable {
	int totalNumberHand;
	int dealerWin;
	int dealerBJ;
	int playerWin;
	int playerBJ;
	int push;
	int pushBJ;
	
	public Statistic() {
		totalNumberHand = 0;
		dealerWin = 0;
		dealerBJ = 0;
		playerWin = 0;
		playerBJ = 0;
		push = 0;
		pushBJ = 0;
	}

	/**
	 * Expects at least seven numeric parts in the getStatisticString order; String.split drops the
	 * trailing empty piece left by the final slash. Fewer parts throw
	 * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
	 */
	public Statistic(String statStr) {
		String[] strArr = statStr.split("/");
		totalNumberHand = Integer.parseInt(strArr[0]);
		dealerWin = Integer.parseInt(strArr[1]);
		dealerBJ = Integer.parseInt(strArr[2]);
		playerWin = Integer.parseInt(strArr[3]);
		playerBJ = Integer.parseInt(strArr[4]);
		push = Integer.parseInt(strArr[5]);
		pushBJ = Integer.parseInt(strArr[6]);
	}

	
	
	/**
	 * update statistic data: totalHands, dealer won, player won, push
	 * need to know winner of the game (1 - player, 2 - dealer, 3 - push), and BJ of course
	 *  
	 */
	public void upate(int winner, boolean isBlack  ) {
		// The total grows even when winner is not 1, 2 or 3, so the three outcome counters can add
		// up to less than totalNumberHand.
		totalNumberHand++;
		switch(winner) {
			case 1: playerWin++;
					// The break runs whether or not isBlack is set, so each BJ counter is always a
					// subset of its win or push counter.
					if ( isBlack ) playerBJ++; break;
			case 2: dealerWin++;
					if ( isBlack ) dealerBJ++; break;
			case 3: push++;
					if ( isBlack ) pushBJ++; break;			
		}
	}
	
	public String getStatisticString() {
		String statStr;
		// Ends with a trailing slash, for example "10/4/1/5/2/1/0/", which the String constructor
		// tolerates.
		statStr = String.valueOf(totalNumberHand).concat("/").concat(String.valueOf(dealerWin))
								.concat("/").concat(String.valueOf(dealerBJ))
								.concat("/").concat(String.valueOf(playerWin))
								.concat("/").concat(String.valueOf(playerBJ))
								.concat("/").concat(String.valueOf(push))
								.concat("/").concat(String.valueOf(pushBJ))
								.concat("/");
		return statStr;
	}
	
	/**
	 * print statistic for the user 
	 */
	public String toString(Context context) {
		int dw = 0;
		int pw = 0;
		int pu = 0;
		// The guard avoids division by zero on a fresh Statistic and leaves all percentages at 0.
		if ( totalNumberHand != 0 ) {
			// Integer division truncates, so with 1 dealer win, 1 player win and 1 push out of 3
			// hands each share shows 33 and the three add to 99.
			dw = 100 * dealerWin / totalNumberHand;
			pw = 100 * playerWin / totalNumberHand;
			pu = 100 * push /  totalNumberHand;
		}
		
		String ret;
		ret = String.valueOf(context.getText(R.string.stat_total_hands))
								.concat(" ").concat(String.valueOf(totalNumberHand)).concat("\n");
		ret = ret.concat("\n  ").concat( String.valueOf(context.getText(R.string.stat_dealer_win)))
						.concat(" ").concat(String.valueOf(dealerWin))
						.concat(" ( ").concat(String.valueOf(dw)).concat("% )\n       ")
						.concat(String.valueOf(context.getText(R.string.stat_bj_with)))
						.concat(" ").concat(String.valueOf(dealerBJ))
						.concat(" ").concat( String.valueOf(context.getText(R.string.stat_bj))).concat("\n");
		
		ret = ret.concat("\n  ").concat( String.valueOf(context.getText(R.string.stat_player_win)))
						.concat(" ").concat(String.valueOf(playerWin))
						.concat(" ( ").concat(String.valueOf(pw)).concat("% )\n       ")
						.concat(String.valueOf(context.getText(R.string.stat_bj_with)))
						.concat(" ").concat(String.valueOf(playerBJ))
						.concat(" ").concat( String.valueOf(context.getText(R.string.stat_bj))).concat("\n");

		
		ret = ret.concat("\n  ").concat( String.valueOf(context.getText(R.string.stat_push)))
						.concat(" ").concat(String.valueOf(push))
						.concat(" ( ").concat(String.valueOf(pu)).concat("% )\n       ")
						.concat(String.valueOf(context.getText(R.string.stat_bj_with)))
						.concat(" ").concat(String.valueOf(pushBJ))
						.concat(" ").concat( String.valueOf(context.getText(R.string.stat_bj))).concat("\n");
		

		return ret;
	}

	/**
	 * print statistic as plain text 
	 */
	@Override
	public String toString() {
		String ret;
		// Unlike toString(Context), this plain form shows counts only, with fixed English labels
		// and no percentages.
		ret = "STATISTICS:\n Total Hands=".concat(String.valueOf(totalNumberHand))
						.concat("\n Dealer Won= ").concat(String.valueOf(dealerWin))
							.concat(" BJ= ").concat( String.valueOf(dealerBJ)).concat(" of them")
						.concat("\n Player Won= ").concat(String.valueOf(playerWin))
							.concat(" BJ= ").concat( String.valueOf(playerBJ)).concat(" of them")
						.concat("\n Push = ").concat(String.valueOf(push))
						.concat(" BJ= ").concat( String.valueOf(pushBJ)).concat(" of them");
		
		return ret;
	}
	
	
	
}
