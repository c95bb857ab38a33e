package com.valterix.android.blackjack.model;

/**
 *  CountSystems: HILO, HIOPT1, HIOPT2, KO
 * 
 */
public enum CountSystem {
	/**
	 * Each constant has its own per-rank weights, kept in both Shoe.getCount and
	 * Shoe.createCountTableView.
	 */
	HILO,
	HIOPT1,
	HIOPT2,
	KO
}
