package com.valterix.android.blackjack.model;

import android.content.Context;
import android.content.res.AssetManager;

import com.valterix.ads.R;
import com.valterix.android.blackjack.view.BlackJackView;
import com.valterix.trace.ExceptionHandler;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

/**
 *  Class represents the Collection of Decks 
 * 
 */
public final class Shoe extends ArrayList<String> implements Serializable {

	/**
	 * One generator shared by all shoes.
	 */
	private static final Random RNG = new Random();
	/**
	 * Both count maps stay empty until initShoeCount runs (through shuffle); until then lookups
	 * return null.
	 */
	HashMap<String, Integer> countRank = new HashMap<String, Integer>(); 
	HashMap<String, Integer> countEveryCard = new HashMap<String, Integer>(); 
	int numberOfDeck;
	private int retryCount = 0;

	/**
	 *  create new Shoe from actual number of decks 
	 * 
	 */
	protected Shoe(int nD) {
		// nD decks give 52 * nD cards, e.g. 6 decks give 312.
		this.clear();
		numberOfDeck = nD;
		for (int i = 1; i <= numberOfDeck; i++) {
			this.addAll(new Deck());
		}
	}
	
	/**
	 *  Copy Constructor
	 * @param sh
	 */
	public Shoe(Shoe sh) {
		
		if ( sh == null ) {
			ExceptionHandler.submitInternalErrorReport(
					new Exception("Null shoe to copy"));
		}
		else {
			this.addAll(sh);
			numberOfDeck = sh.numberOfDeck;
			this.countRank.putAll(sh.countRank);
			this.countEveryCard.putAll(sh.countEveryCard);
			retryCount = sh.retryCount;
		}
		
	}
	
	/**
	 *  calls Collections.shuffle Random number of times
	 *  and resets the count to its initial value
	 *  
	 */
	protected void shuffle() {
		// n is 0..99, so the list is shuffled between 5 and 104 times.
		int n = RNG.nextInt(100);
		for (int i = 0; i < n + 5; i++) {
			Collections.shuffle(this);
		}
		initShoeCount();
	}

	/**
	 *  deal the first card from the shoe and remove it. If the shoe stays empty
	 *  return s2 to avoid returning null
	 * @return the dealt card
	 */
	public String deal() {
		// wait a little while the shoe is empty
		int n = 0;
		// While the shoe is empty it polls up to 50 times at 50 ms, about 2.5 s in all; interrupts
		// are ignored and polling goes on.
		while ((n < 50) && this.isEmpty() ) {
			n++;
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
			}
		}
		
		String res = "s2";
		if ( !this.isEmpty() ) {
		    res = this.remove(0);
		}
		
		return res;
	}
	
	/**
	 *  reset the count maps: 52 cards and 13 ranks
	 *  
	 */
	protected void initShoeCount() {
		countRank.clear();
		for(String rankTmp : Deck.RANK) {
			// Each rank starts at decks * 4, e.g. 24 for 6 decks; each single card starts at the
			// deck count.
			countRank.put(rankTmp, numberOfDeck * Deck.SUIT.length); 
		}
		
		countEveryCard.clear();
		for(String suitTmp : Deck.SUIT) {
			for(String rankTmp : Deck.RANK) {
				String tmpKey = "".concat(suitTmp).concat(rankTmp);
				countEveryCard.put(tmpKey, numberOfDeck); 
			}
		}
		
	}
	
	
	/**
	 * Decrease the count for this card in HashMap if it exists there 
	 * @param card
	 * @return 1 if the count was decreased, -1 if not, 0 if the game is stopping
	 */
	public int countNewCard(String card) {
		// substring(1, 2) takes the rank from a suit+rank string such as "hT".
		String currRank = card.substring(1, 2);
		
		int result = -1; // returns value shows if the operation was successful
		// While the view's stop flag is set, nothing is counted and 0 is returned.
		if ( !BlackJackView.isGameTryToStop ) {
			// Unboxing throws NullPointerException for an unknown card or before initShoeCount; it
			// is not caught here.
			int cntRank = countRank.get(currRank);
			int cntEvCrd = countEveryCard.get(card);
			
			// Counts never drop below zero; a card past the shoe's supply returns -1 and changes
			// nothing.
			if ( cntRank > 0 && cntEvCrd > 0) {
				countRank.put(currRank, cntRank-1); 
				countEveryCard.put(card, cntEvCrd-1); 
				result = 1;
			}
		}
		else {
			result = 0;
		}
			
		
		return result;
	}
	
	/**
	 *  count cards and return the current count according to the Count System 
	 * @param cs - system used for the Count (i.e. HILO or KO)
	 * @return the current count
	 */
	public int getCount(CountSystem cs) {
		// Each rank adds its weight times (4 - remaining). With one deck that is the number dealt:
		// after a 5 and a K under HILO, 5 gives +1 and K gives -1, a count of 0.
		int result = 0;
		if ( countRank == null ) {
			return 0;
		}
		
		try {
			switch(cs) {
				case HILO:
					for(String key : Deck.RANK) {
						if ( "23456".contains(key) ) {
							result = result + 4 - countRank.get(key);
						}
						else if ( "ATJQK".contains(key) ) {
							result = result - (4 - countRank.get(key));
						}
					}
					break;
					
				case HIOPT1:
					for(String key : Deck.RANK) {
						if ( "3456".contains(key) ) {
							result = result + 4 - countRank.get(key);
						}
						else if ( "TJQK".contains(key) ) {
							result = result - (4 - countRank.get(key));
						}
					}
					break;
					
				case HIOPT2:
					for(String key : Deck.RANK) {
						if ( "2367".contains(key) ) {
							result = result + 4 - countRank.get(key);
						}
						else if ( "45".contains(key) ) {
							result = result + 2*(4 - countRank.get(key));
						}
						else if ( "TJQK".contains(key) ) {
							result = result - 2*(4 - countRank.get(key));
						}
					}
					break;

				case KO:
					// KO starts from -4 instead of 0.
					result = -4;
					for(String key : Deck.RANK) {
						if ( "234567".contains(key) ) {
							result = result + 4 - countRank.get(key);
						}
						else if ( "ATJQK".contains(key) ) {
							result = result - (4 - countRank.get(key));
						}
					}
					break;
				default:
					break;
			}
		} catch (NullPointerException ex) {
			// A missing rank entry throws NullPointerException; it retries up to 25 times with 100
			// ms sleeps (about 2.5 s), then gives up and returns 0.
			if ( retryCount < 25 ) {
				retryCount++;
				try {
					Thread.sleep(100);
				} catch (final InterruptedException ie) {
				}
				result = getCount(cs);
			}
			else {
				retryCount = 0;
				result = 0;
			}
			return result;
		}
		// Reset on success, so the next failure gets the full 25 retries.
		retryCount = 0;
		return result;
	}

	/**
	 *  create String representation of the Count Table which could be shown in the HTML View
	 * @param context - context used to read assets and texts
	 * @param cs - system used for the Count (i.e. HILO or KO)
	 * @return the HTML of the count table, or " " on error
	 */
	public String createCountTableView(Context context, CountSystem cs) {
		
		
		// Any failure, including a missing asset or unset count maps, returns a single space.
		String mainString = " ";
		
	    AssetManager assMngr = context.getResources().getAssets();
	    InputStream  inStrm;
	    // The template is read with one read into 5000 bytes, and each byte becomes one char. An
	    // empty asset gives len -1, and the resulting exception yields " ".
	    byte [] buffer = new byte[5000];
	    try {
		    inStrm = assMngr.open("count_top1.html");
		    int len = inStrm.read(buffer);
		    inStrm.close();
		    char[] chars = new char[len];
		    for(int i=0; i<len; i++) {
		    	chars[i] =  (char)buffer[i];
		    }
		    
		    mainString = String.valueOf(chars);
		    mainString = mainString + context.getText(R.string.count_main).toString() + "</strong> <br/> </p>\n";
		    mainString = mainString + "<p class=\"topSmall\"> " + 
		    		context.getText(R.string.count_main_decks).toString() + "<font color=\"#ff0000\"; size=\"+1\"> " +
		    			String.valueOf(numberOfDeck) + " </font><br/>";
		    mainString = mainString + context.getText(R.string.count_main_system).toString() + 
			    		"<font color=\"#ff0000\"; size=\"+1\"> " +  String.valueOf(cs) +" </font> </div> </p>";
		    mainString = mainString + " </td>\n</tr>\n";
		    
		    mainString = mainString + "<tr class=\"TOP_style\"> \n";
		    mainString = mainString + " <td width=\"60\" rowspan=\"2\"> <div> " + 
		    		context.getText(R.string.count_top_card).toString() + " </div> </td>\n";
		    mainString = mainString + " <td colspan=\"5\"> <div> " + 
		    		context.getText(R.string.count_top_left).toString() + " </div> </td> \n";
		    mainString = mainString + " <td rowspan=\"2\"> <div> " + 
		    		context.getText(R.string.count_top_count).toString() + "<br/>" +  
		    		String.valueOf(getCount(cs)) + " </div> </td> </tr> \n";
   	   
		    	    
		    mainString = mainString + "<tr class=\"TOP_style\"> " + 
		    		"<td width=\"40\"> <div class=\"BLACK\"> &#9824; </div> </td>\n"+
		    		"<td width=\"40\"> <div class=\"BLACK\"> &#9827; </div> </td>\n"+
		    		"<td width=\"40\"> <div class=\"RED\"> &#9830; </div> </td>\n"+
		    		"<td width=\"40\"> <div class=\"RED\"> &#9829; </div> </td>\n"+
		    		"<td width=\"40\"> <div > &#8721; </div> </td> \n</tr>\n";


			String tmp = " ";
			
			int tmpCount;
			int totalCount;
			// These row weights repeat those in getCount and must be changed together with them.
			for(String key : Deck.RANK) {
				tmpCount = 0;
				switch(cs) {
				case HILO:
					if ( "23456".contains(key) ) {
						tmpCount = 1;
					}
					else if ( "ATJQK".contains(key) ) {
						tmpCount = -1;
					}
					break;
					
				case HIOPT1:
					if ( "3456".contains(key) ) {
						tmpCount = 1;
					}
					else if ( "TJQK".contains(key) ) {
						tmpCount = -1;
					}
					break;
					
				case HIOPT2:
					if ( "2367".contains(key) ) {
						tmpCount = 1;
					}
					else if ( "45".contains(key) ) {
						tmpCount = 2;
					}
					else if ( "TJQK".contains(key) ) {
						tmpCount = -2;
					}
					break;

				case KO:
					if ( "234567".contains(key) ) {
						tmpCount = 1;
					}
					else if ( "ATJQK".contains(key) ) {
						tmpCount = -1;
					}
					break;
				default:
					break;
				}
	
				totalCount = 0;
			    // The row's style class follows the weight; weight 0 uses ZERRstyle.
			    switch ( tmpCount ) {
					case  1: tmp = "<tr class=\"ONEstyle\">\n";	break;
					case -1: tmp = "<tr class=\"ONE-style\">\n"; break;
					case  2: tmp = "<tr class=\"TWOstyle\">\n";	break;
					case -2: tmp = "<tr class=\"TWO-style\">\n"; break;
					default: tmp = "<tr class=\"ZERRstyle\">\n";
				}
				mainString = mainString + tmp;
				mainString = mainString + "<td class=\"name_style\"> " + key  + " </td>\n";
				
				for(String suit : Deck.SUIT) {
					String keyMap = "".concat(suit).concat(key);
					// Unboxing needs initShoeCount to have run; otherwise the exception is caught
					// below.
					int currValue = countEveryCard.get(keyMap);
					totalCount = totalCount + currValue;
					mainString = mainString + "<td> " + String.valueOf(currValue)  + " </td>\n";
				}
				mainString = mainString + "<td class=\"name_style\"> " 
									+ String.valueOf(totalCount)  + " </td>\n";
				mainString = mainString + "<td> " 
						+ String.valueOf(tmpCount)  + " </td>\n</tr>\n";
	
			}
			
			mainString = mainString + "</table> \n </body> \n </html>";
	    }
	    catch(Exception e) {
	    	mainString = " ";
	    }
		

		return mainString;
	}
	


	
	
}
