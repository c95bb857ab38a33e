package com.valterix.android.blackjack.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 *  Class represents Deck in the Card Game. Deck is actual collection of 52 cards (Hearts<h>, Diamonds <d>,
 *  Spades <s> and Clubs <c>). Deck contains of String constants in the following format: Suit + Rank
 *  When application starts deckMapViewID collection contains 52 links between Suit+Rank and view IDs (1..52)
 * 
 */
public final class Deck extends ArrayList<String> {

	static final String[] SUIT = {"s","c","d","h"}; 
	
	static final String[] RANK = {"A","2","3","4","5","6","7","8","9","T","J","Q","K"};
	
	private static HashMap<String, Integer> deckMapViewID = new HashMap<String, Integer>();
	static {
		// IDs run 1..52 in SUIT-then-RANK order, so "sA" is 1, "s2" is 2, "sK" is 13 and "hK" is
		// 52.
		int i = 0;
		for (String suit : SUIT) {
			for (String rank : RANK) {
				deckMapViewID.put(suit.concat(rank), ++i);
			}
		}
	}
	
	Deck() {
		// Uses the same loops as the static map, so every card built here has a view ID.
		for (String suit : SUIT) {
			for (String rank : RANK) {
				this.add(suit.concat(rank));
			}
		}
	}	
	
	public static Map<String, Integer> getDeckMapViewID() {
		return deckMapViewID;
	}
	

}
