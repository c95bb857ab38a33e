package com.valterix.android.blackjack.model;

import com.valterix.trace.ExceptionHandler;

import java.util.ArrayList;

/**
 * Class represents Hand - set of Cards of every Player.
 * Hand contains information about bet (one bet for this hand).
 * Hand keeps current content of cards. 
 * 
 */
public final class Hand extends ArrayList<String>{

	int bet;
	
	/**
	 *  Copy Constructor
	 * @param hS hand to copy
	 */
	public Hand(Hand hS) {
		// A null source is reported and leaves an empty hand with bet 0.
		if ( hS == null ) {
			ExceptionHandler.submitInternalErrorReport(
					new Exception("_ Null hand to copy"));
		}
		else {
			addAll(hS);
			this.bet = hS.bet;
		}
	}
	
	public Hand() {
		
	}

	/**
	 *  deals two cards to this hand
	 * @param shoe
	 */

	protected void dealHand(Shoe shoe) {
		this.add(shoe.deal());
		this.add(shoe.deal());
	}

	/**
	 *  calculates sum in the current hand
	 *  1) sum from 2 to 9
	 *  2) sum for TENS, JACKS, QUEENS, KINGS - it's 10  
	 *  3) for Ace when rest <= 10 - 11 (100+1), and if Ace already 11 next Ace will be 1
	 *  Results above 100 mark a soft hand; two-card 21 is returned as 221
	 * 
	 */
	public int sum() {
		// Cards are suit+rank, so charAt(1) is the rank; T, J, Q and K fall to default as 10.
		// Examples: A,6 gives 107 (soft 17); A,6,9 gives 116, returned as 16; K,A gives 221; A,A
		// gives 102; a soft 21 of three or more cards returns plain 21.
		int res = 0;
		char card;
		for(String c : this) {
			card = c.charAt(1);
			if ( '2' <= card && card <= '9' ) {
				res = res + ( card - '0');
			}
			else {
				switch ( card ) {
					case 'A': res = (res <= 10) ? (res + 101) : (res + 1); break;
					default: res += 10;
				}
			}
		}
		if ( res == 111 && this.size() == 2 ) {
			res = 221;
		}
		else if ( res == 111 ) {
			res = 21;
		}
		else if ( res > 111 ) {
			res = res - 100;
		}
		
		return res;
	}

	/**
	 *  check if current hand is SPLITable - e.g. for First two cards are same   
	 * @return true if split action makes sense
	 */
	public boolean isSplitable() {
		// Needs at least two cards, or get(1) throws; only the first two cards are compared.
		char cF = this.get(0).charAt(1);
		char cS = this.get(1).charAt(1);
		if ( cF == cS ) {
			return true;
		}
		if ( "TJQK".contains(String.valueOf(cF)) && "TJQK".contains(String.valueOf(cS)) ) {
			return true;
		}
		return false;
	}

	
	
	// Getters and Setters
	public int getBet() {
		return bet;
	}

	public void setBet(int bet) {
		this.bet = bet;
	}
	

	public int getViewID(int i) {
		String card = this.get(i);
		// Unboxing throws NullPointerException if the card is not in the deck map.
		return Deck.getDeckMapViewID().get(card);
	}
	


}
