package com.valterix.android.blackjack.model;

import com.valterix.trace.ExceptionHandler;

import java.io.Serializable;

/**
 * Class represents the Game State. GameState contains information about current content of dealer's hand, all players hands,
 * information about current hand, current bet amount and global balance, structure of the shoe and current Action  
 * 
 */

public final class GameState implements Serializable  {

	protected int numDeck;
	protected Hand dealerHand;
	protected Hand[] playerHand = new Hand[2];	// because max 2 hand possible
	protected int numHand; // total number of hands 1 - only one, 2 - after splitting
	protected int curHand; // (0..numHand-1) 
	protected Shoe shoe;
	protected int bet;
	protected double total;
	protected DealingAction action;
	protected boolean isFinishRound;
	protected boolean isInsured; 

	/**
	 * Only the shoe is built here; the hands stay null until setNewRound, so checkAction must not
	 * run before it.
	 */
	public GameState(int nd , int cash) {
		this.numDeck = nd;
		this.total = cash;
		shuffle();
	}
	
	/**
	 *  Copy Constructor
	 * @param gs
	 */
	public GameState(GameState gs) {
		if (gs != null) {
			this.numDeck = gs.numDeck;

			if ( gs.dealerHand == null ) {
				this.dealerHand = null;
			}
			else{
				this.dealerHand = new Hand(gs.dealerHand);
			}
			
			for(int i=0; i<2; i++) {
				if ( gs.playerHand[i] != null) {
					this.playerHand[i] = new Hand(gs.playerHand[i]);
				}
				else {
					this.playerHand[i] = null;
				}
			}
			
			this.numHand = gs.numHand;
			this.curHand = gs.curHand;
			// A null source shoe is reported by the Shoe copy constructor and leaves an empty shoe
			// here rather than null.
			this.shoe = new Shoe(gs.shoe);
			this.bet = gs.bet;
			this.total = gs.total;
			this.action = gs.action;
			this.isFinishRound = gs.isFinishRound;
			this.isInsured = gs.isInsured;
		}
		else {
			// On null input this copy keeps Java defaults: null hands and shoe, zero counters,
			// null action.
			ExceptionHandler.submitInternalErrorReport(new Exception("Null game state to copy"));
		}
		
	}
	
	
	
	/**
	 *  shuffle method is used to re-shuffle shoe from the scratch. Shoe will be shuffled in random way and new count
	 *  will be initialized
	 * 
	 */
	public void shuffle() {
		this.shoe = new Shoe(numDeck);
		this.shoe.shuffle();
	}
	
	/**
	 *  set the state to the initial state for the new round 
	 *  
	 */
	public void setNewRound( int newBet) {
		// Fresh arrays replace any hands handed out earlier by getPlayerHand, so old references no
		// longer track the round.
		this.dealerHand = new Hand();
		this.playerHand = new Hand[2];
		this.playerHand[0] = new Hand();
		this.playerHand[1] = new Hand();
		this.numHand = 1;
		this.curHand = 0;
		this.bet = newBet;
	}
	
	/**
	 *   check different Actions in the current state and set Action: DEAL, HIT, DOUBLE, SPLIT, DEALER_HIT  
	 * @param act
	 */
	public void checkAction(DealingAction act) {

		// DEAL expects setNewRound to have run; SPLIT expects hand 0 to hold at least two cards.
		switch( act ) {
		// Dealer deal two cards to Player and their self
		case DEAL: 
			playerHand[0].dealHand(shoe);
			// The round bet is copied into hand 0 so that DOUBLE and SPLIT can change each hand's
			// bet separately.
			playerHand[0].bet = bet;
			dealerHand.dealHand(shoe);
			this.action = DealingAction.DEAL;
			break;
		// Dealer will give one card to the current hand
		// check sum and if it's > 21 set state to BUST  
		case HIT:
			playerHand[curHand].add(shoe.deal());
			// sum() adds 100 for a soft hand and returns 221 for a two-card 21, so the "< 100"
			// test keeps those out of BUST; only a hard total of 22 or more busts.
			if ( playerHand[curHand].sum() > 21 && playerHand[curHand].sum() < 100 ) {
				this.action = DealingAction.BUST;
			}
			else {
				this.action = DealingAction.HIT;
			}
			break;
		
		// Dealer will give one card to the current hand 
		// and double bet amount for this hand
		case DOUBLE:
			playerHand[curHand].add(shoe.deal());
			// Only this hand's bet doubles; GameState.bet keeps the round bet.
			playerHand[curHand].bet = playerHand[curHand].bet * 2;
			this.action = DealingAction.DOUBLE;
			break;
			
		/* Dealer will create second hand and move the second card from first hand to the second hand
		 */
		case SPLIT:
			numHand = 2;
			playerHand[1] = new Hand();
			// Hand 0 keeps its first card and hand 1 gets the second; neither gets a new card
			// here.
			playerHand[1].add(playerHand[0].remove(1));
			playerHand[1].bet = bet;
			this.action = DealingAction.SPLIT;
			break;
		
		// Dealer will get one card  
		case DEALER_HIT:
			// The action is not changed here, so it keeps the value from the previous step.
			dealerHand.add(shoe.deal());
			break;
		default:
			break;
		}

	}
	
	
	// Getters and Setters
	
	public Hand getDealerHand() {
		return dealerHand;
	}
	public void setDealerHand(Hand dealerHand) {
		this.dealerHand = dealerHand;
	}
	public Hand[] getPlayerHand() {
		return playerHand;
	}
	public void setPlayerHand(Hand[] playerHand) {
		this.playerHand = playerHand;
	}
	public int getNumHand() {
		return numHand;
	}
	
	public int getCurHand() {
		return curHand;
	}
	public void setCurHand(int curHand) {
		this.curHand = curHand;
	}
	public Shoe getShoe() {
		return shoe;
	}
	public void setShoe(Shoe shoe) {
		this.shoe = shoe;
	}
	public int getBet() {
		return bet;
	}
	public void setBet(int bet) {
		this.bet = bet;
	}
	public double getTotal() {
		return this.total;
	}
	public void setTotal(double tot) {
		this.total = tot;
	}
	public DealingAction getAction() {
		return action;
	}
	public void setAction(DealingAction action) {
		this.action = action;
	}
	public boolean isRoundFinish() {
		return isFinishRound;
	}
	public void setRoundFinish(boolean isFinish) {
		this.isFinishRound = isFinish;
	}
	public boolean isInsured() {
		return isInsured;
	}
	public void setInsured(boolean insured) {
		this.isInsured = insured;
	}
	


	
}
