package com.valterix.android.blackjack.model;

/**
 * Dealer Actions: DEAL, HIT, STAND, DOUBLE, SPLIT, BUST, BJ, SURRENDER, DEALER_HIT, NONE
 * 
 */
public enum DealingAction {
	/**
	 * GameState.checkAction acts on DEAL, HIT, DOUBLE, SPLIT and DEALER_HIT; it sets BUST as the
	 * outcome of a HIT.
	 */
	DEAL,
	HIT,
	STAND,
	DOUBLE,
	SPLIT,
	BUST,
	BJ,
	SURRENDER,
	DEALER_HIT,
	NONE
}
