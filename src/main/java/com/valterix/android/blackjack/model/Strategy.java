/*
 * Loads a blackjack strategy table from an asset text file into a static map, gives a one-letter
 * move advice for a hand against the dealer's upcard, and renders the loaded table as an HTML
 * page. readTableFile must run first: it fills the shared static map table and the static strings
 * tableCodeName and tableEstim, which getAdvice and createStrategyTableView then read. Map keys
 * are hand labels such as "12", "A,4" or "8,8", and each value lists one code per dealer upcard.
 * The HTML builder walks keys in the order of the array set, so row order and section headings
 * come from that array rather than from the file.
 */
package com.valterix.android.blackjack.model;

import android.content.Context;
import android.content.res.AssetManager;

import com.valterix.ads.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The class Strategy contains information about optimal strategy tables (constructed from files).
 * The main method determining the type of decision in current state of game is also provided here.
 * According to the used strategy the user is presented advices during the game.
 *
 */
public final class Strategy {
	/**
	 * Shared by every instance and by the static methods; each load puts rows over existing ones
	 * with the same key, so keys from an earlier table that the new one lacks remain. Values hold
	 * codes for upcards 2 to 9, 10 and A at indexes 0 to 9, as getAdvice reads them.
	 */
	static HashMap<String, ArrayList<String>> table = 
			new HashMap<String, ArrayList<String>>();

	/**
	 * The asset opened is named by the first two characters of fileName, while the whole of
	 * fileName is the header line searched for inside that asset, so one asset can hold several
	 * tables; for example, "1D_x" opens asset "1D" and looks for a line reading "1D_x".
	 */
	public void readTableFile(String fileName, Context ctx) {
	
		// open file with table configuration
		AssetManager manager = ctx.getResources().getAssets();
        // Only the bytes returned by one read call, at most 46000, are parsed, so the asset has to
        // fit in this buffer.
        byte[] buffer = new byte[46000];
        char[] chars;
        String[] arguments;
        String filename = fileName.substring(0,2);
       
        // a struct to store table configuration - 34 lines for one table
        String[] tempTable = new String[34];

		// read the strategy from work file into table
		try {
			InputStream open = manager.open(filename);
            int bytesRead = open.read(buffer);
            open.close();
            chars = new char [bytesRead];
            // Each byte is cast to one char, so only ASCII text comes through unchanged;
            // multi-byte characters are not decoded.
            for (int i=0; i < bytesRead; i++) {
                chars[i] = (char) buffer[i];
            }
            String head = String.valueOf(chars);
            // Lines are split on "\n" only; a trailing "\r" stays in the stored lines but is
            // removed wherever trim is called below.
            String[] tableList = head.split("\n");
            String line;
            // find the table name in the file
            for (int i=0; i< tableList.length; i++) {
               line = tableList[i];
                // A table block is 34 lines counted from its header: the header, an estimate line,
                // then 32 rows, so 33 lines must follow the matched header.
                if (line.trim().equals(fileName)) {
                	for (int j = 0; j < 34; j++){
                	  tempTable[j] = tableList[i+j];
                    }
                	break;
                }
            }
                       
            // The matched header line, kept untrimmed, becomes the rules code that
            // createStrategyTableView splits on "_".
            tableCodeName = tempTable[0];
            // The second line of the block is shown verbatim as the estimated dealer edge.
            tableEstim = tempTable[1];  

            // parse strategy (add values in table)
            for (int i=2; i < tempTable.length; i++){
			    // The first space-separated token is the row key, such as "A,4", and every later
			    // non-blank token is one upcard code; splitting on single spaces yields empty
			    // tokens for runs of spaces, which the check below drops.
			    arguments = (tempTable[i]).split(" ");
			    ArrayList<String> arr = new ArrayList<String>();
			 	for (int j=1; j < arguments.length; j++){
				    if (!(arguments[j].trim()).equals(""))
				      arr.add(arguments[j].trim());
			 	  }
			    // A key repeated within the block keeps only its last row.
			    table.put(arguments[0], arr);			    
			}
		}
		catch (IOException e) {
			// On a read failure the error is only printed; the map and the two strings keep
			// whatever they held before.
			e.printStackTrace();
		}
	}

	/**
	 * Get current advice according to strategy settings. 
	 * @param dealer
	 *            The dealer's cards (open).
	 * @param player
	 *            The player's cards.
	 * @param splittable
	 *            Switch for split possibility.
	 * @return The optimal strategy decision.
	 */
	public static char getAdvice(Hand dealer, Hand player,
			boolean splittable) {
		int dealerIndex;
		char answer;
		try {
			// The second character of the dealer's first card is its rank: digits 2 to 9 give
			// their value ('7' is 55, minus 48 gives 7), 'A' gives 11 and any other rank 10.
			// Subtracting 2 later turns this into column 0 for a 2 through column 9 for an ace.
			char dCard = dealer.get(0).charAt(1);
			if (('2' <= dCard) && (dCard <= '9'))
				dealerIndex = dCard - 48;
			else if (dCard == 'A')
				dealerIndex = 11;
			else
				dealerIndex = 10;

			// Totals of 19 to 21 stand before any lookup, so even a splittable pair such as T,T
			// summing to 20 never reaches the pair rows.
			if ((19 <= player.sum()) && (player.sum() <= 21))
				return 'S';

			String playerIndex;
			// A two-card pair uses its pair row only when splittable is true, keyed by the two
			// rank characters, e.g. "8,8"; a 9,9 pair at 18 gets here because 18 is not caught
			// above.
			if ((player.size() == 2)
					&& (player.get(0).charAt(1) == player.get(1)
							.charAt(1)) && splittable) {
				playerIndex = "" + player.get(0).charAt(1) + ","
						+ player.get(1).charAt(1);
			} else if (player.sum() < 18) {
				playerIndex = "" + player.sum();
			} else if ((18 <= player.sum())
					&& (player.sum() <= 21)) {
				// Only a total of exactly 18 reaches this branch, since 19 to 21 returned already,
				// and it stands.
				playerIndex = "" + player.sum();
				return 'S';
			} else if (player.sum() == 102) {
				// Sums above 101 are treated as soft totals, and 102 selects the A,A row.
				playerIndex = "A,A";
			} else if ((102 < player.sum())
					&& (player.sum() <= 108)) {
				// A sum of 105 gives 105 - 101 = 4 and the key "A,4"; sums 103 to 108 cover A,2
				// through A,7.
				playerIndex = "A," + (player.sum() - 101);
			} else if ((109 <= player.sum())
					&& (player.sum() <= 110)) {
				// Sums 109 and 110 stand without a lookup; any sum outside every branch returns a
				// blank char.
				return 'S';
			} else
				return ' ';
			
			// get the answer from the strategy table
			String advice = table.get(playerIndex).get(dealerIndex - 2);
			
			// With exactly two cards the first letter of the code is returned, so "DS" gives 'D'.
			// With more cards a code starting with D or R is replaced by its second letter, or by
			// 'H' when it has none, so "DS" gives 'S' and "D" gives 'H'; other codes give their
			// only letter or their second one.
			if (player.size() == 2)
				answer = advice.charAt(0);
			else if ((player.size() > 2) && (advice.charAt(0) == 'D'))
				if (advice.length() > 1) 
					answer = advice.charAt(1);
				else 
					answer = 'H';
			else if ((player.size() > 2) && (advice.charAt(0) == 'R'))
				if (advice.length() > 1) 
					answer = advice.charAt(1);
				else 
					answer = 'H';					
			else if (advice.length() == 1)
				answer = advice.charAt(0);
			else
				answer = advice.charAt(1);

		} catch (NullPointerException ex) { // no appropriate option in current
			// strategy table
			if (player.sum() <= 4) {// less than minimal limit
				answer = 'H';
			} else {
				// A missing key makes table.get return null and the chained get throw, landing
				// here; any miss with a total above 4, including when no table has been loaded,
				// returns 'Z'.
				answer = 'Z';
			}
		}
		return answer;
	}

	/**
	 * Set by readTableFile from the table's header and estimate lines and read by
	 * createStrategyTableView; both stay empty until a table loads.
	 */
	static String tableCodeName = "";
	static String tableEstim ="";
	
	/**
	 * Create scrollable web view for strategy tables.
	 * @param ctx
	 *            A current application context.
	 * @return The HTML representation of Strategy activity view.
	 */
	public static String createStrategyTableView(Context ctx){
		// Needs readTableFile to have run first: tableCodeName must have at least six
		// "_"-separated parts and table must hold a row for every key in set, otherwise the
		// indexing and lookups below throw.
		String mainString = "";
        // Each HTML fragment asset is read with one read call into this 5000-byte buffer and cast
        // byte by byte to chars, so fragments must be ASCII and fit in 5000 bytes.
        byte[] buffer = new byte[5000];
        char[] chars = null;
        
		// add standard header
	    AssetManager manager = ctx.getResources().getAssets();				
	    
				// input start part of details html table code
				InputStream open;
				try {
					open = manager.open("strat_top1.html");
	
				int bytesRead = open.read(buffer);
				open.close();
		        chars = new char [bytesRead];
		        for (int i=0; i < bytesRead; i++) {
		            chars[i] = (char) buffer[i];
		        }
		        mainString = String.valueOf(chars);		
				String mainString1="";
				
				// build the rules description from the table code name
				String [] namCode = tableCodeName.split("_");
		
				// Part 0 gives the deck count: "4D" and "1D" have their own texts, and any other
				// value shows its first character before the table_2_3deck text, e.g. "2D" gives
				// "2 " and then that text.
				if (namCode[0].equals("4D")){
					mainString1 = mainString1.concat(ctx.getText(R.string.table_4_8deck).toString());
				}
				else if (namCode[0].equals("1D")){
					mainString1 = mainString1.concat(ctx.getText(R.string.table_1_deck).toString());
				}
				else{
					mainString1 = mainString1.concat(namCode[0].substring(0, 1)).concat(" ").concat(ctx.getText(R.string.table_2_3deck).toString());
				}
		
				// Part 1 is inserted as is after the dealer-stay text; parts 2 to 5 below each
				// pick one resource text, and any value not listed falls to the last branch, e.g.
				// a part 3 other than "DAS" selects table_noDAS.
				mainString1=mainString1.concat("<br> ").concat(ctx.getText(R.string.table_dealer_stay).toString()).concat(" ").concat(namCode[1]);
				mainString1=mainString1.concat(", ").concat(ctx.getText(R.string.table_double).toString()).concat(" ");
				
				if (namCode[2].equals("DA2"))
					mainString1 = mainString1.concat(ctx.getText(R.string.table_DA2).toString()).concat(", ");
				else if (namCode[2].equals("D9"))
					mainString1 = mainString1.concat(ctx.getText(R.string.table_D9).toString()).concat(", ");
				else
					mainString1 = mainString1.concat(ctx.getText(R.string.table_D10).toString()).concat(", ");
		
				if (namCode[3].equals("DAS"))
					mainString1 = mainString1.concat(ctx.getText(R.string.table_DAS).toString()).concat(", ");
				else
					mainString1 = mainString1.concat(ctx.getText(R.string.table_noDAS).toString()).concat(", ");
				
				if (namCode[4].equals("NS"))
					mainString1 = mainString1.concat(ctx.getText(R.string.table_no_surr).toString()).concat(", ");
				else
					mainString1 = mainString1.concat(ctx.getText(R.string.table_surr).toString()).concat(", ");
				
				if (namCode[5].equals("EU"))
					mainString1 = mainString1.concat(ctx.getText(R.string.table_euro_style).toString());
				else
					mainString1 = mainString1.concat(ctx.getText(R.string.table_us_style).toString());
				
				// adds case description
				mainString = mainString.concat(mainString1);
					
				mainString = mainString.concat("</strong></p> <p class=\"topSmall\">");
			
				// adds dealer edge estimation
				mainString = mainString.concat("Estimated dealer edge for these rules: ").concat(tableEstim).concat("</p>");
					
				// The upcard heading spans the 10 code columns that follow the narrow label
				// column, matching the ten codes in each row.
				mainString = mainString.concat("</div></td></tr><tr><td width=\"31\" bgcolor=\"#CCCCCC\" ></td><td colspan=\"10\" bgcolor=\"#CCCCCC\"><div align=\"center\">");
				mainString = mainString.concat(ctx.getText(R.string.table_dealer_upcard).toString());
		
				mainString = mainString.concat("</div></td></tr><tr><td><div align=\"center\">");
				mainString = mainString.concat(ctx.getText(R.string.table_your).toString());
				mainString = mainString.concat("</br>").concat(ctx.getText(R.string.table_hand).toString());
				   
				// adds second part of the table header
				open = manager.open("strat_top2_1.html");
	
				bytesRead = open.read(buffer);
				open.close();
		        chars = new char [bytesRead];
		        for (int i=0; i < bytesRead; i++) {
		            chars[i] = (char) buffer[i];
		        }
		        mainString = mainString.concat(String.valueOf(chars));
		        
				mainString = mainString.concat(ctx.getText(R.string.table_hard_sums).toString());
		        
		        mainString = mainString.concat("</div></td></tr>");
		        
		        // adds the main table with strategy options
			    for (String value : set) {
	              // Each row begins with its key as the label, then one cell per code whose CSS
	              // class is the code's first letter plus "_style", so "DS" gets D_style and "P"
	              // gets P_style.
	              String rowTemplate = "<tr><td class=\"name_style\">".concat(value).concat("</td>");
			        ArrayList<String> temp = table.get(value);
	              
			        for (String element: temp){
	                	rowTemplate=rowTemplate.concat("<td class=\"").concat(element.substring(0, 1))
	                			.concat("_style\">").concat(element).concat("</td>");
	                 }
			        rowTemplate = rowTemplate.concat("</tr>\n");
			        
			        // Keys 5 to 17 form the hard section; before "A,2" a fixed all-stand row for
			        // 18 to 21 and the soft heading are added, and before "2,2" the pairs heading,
			        // so these breaks depend on the order of set.
			        if (value.equals("A,2"))
			        {
			              mainString = mainString.concat("<tr><td class=\"name_style\">18-<br> 21</td>"
		                      + "<td class=\"S_style\">S</td><td class=\"S_style\">S</td>"
		                      + "<td class=\"S_style\">S</td><td class=\"S_style\">S</td>"
		                      + "<td class=\"S_style\">S</td><td class=\"S_style\">S</td>"
		                      + "<td class=\"S_style\">S</td><td class=\"S_style\">S</td>"
		                      + "<td class=\"S_style\">S</td><td class=\"S_style\">S</td></tr>");
			
			              mainString = mainString.concat("<tr> <td colspan=\"11\"> <div align=\"center\">");
			              mainString = mainString.concat(ctx.getText(R.string.table_soft_sums).toString());
			              mainString = mainString.concat("</div></td> </tr>\n");
			              mainString = mainString.concat(rowTemplate);
			        }
			        else if (value.equals("2,2")) 
			        {
			        	mainString = mainString.concat("<tr> <td colspan=\"11\"> <div align=\"center\">");
			            mainString = mainString.concat(ctx.getText(R.string.table_pairs).toString());
			            mainString = mainString.concat("</div></td> </tr>\n");
			            mainString = mainString.concat(rowTemplate);
			        }
			        else
			        	mainString = mainString.concat(rowTemplate);				        
			    }	
			    
			    // adds the table legend
			    mainString = mainString.concat("<tr>");
			    mainString = mainString.concat("<td bgcolor=\"#CCCCCC\"><div align=\"center\">");
			    mainString = mainString.concat(ctx.getText(R.string.table_dlr).toString());
			    mainString = mainString.concat("</br>").concat(ctx.getText(R.string.table_hand).toString()).concat("</div></td>");
			    // The footer repeats the upcard labels 2 to 9, 10 and A in the same column order
			    // as the row codes.
			    mainString = mainString.concat("<td bgcolor=\"#CCCCCC\"><div align=\"center\">2</div></td>");
			    mainString = mainString.concat("<td bgcolor=\"#CCCCCC\"><div align=\"center\">3</div></td>");
			    mainString = mainString.concat("<td bgcolor=\"#CCCCCC\"><div align=\"center\">4</div></td>");
			    mainString = mainString.concat("<td bgcolor=\"#CCCCCC\"><div align=\"center\">5</div></td>");
			    mainString = mainString.concat("<td bgcolor=\"#CCCCCC\"><div align=\"center\">6</div></td>");
			    mainString = mainString.concat("<td bgcolor=\"#CCCCCC\"><div align=\"center\">7</div></td>");
			    mainString = mainString.concat("<td bgcolor=\"#CCCCCC\"><div align=\"center\">8</div></td>");
			    mainString = mainString.concat("<td bgcolor=\"#CCCCCC\"><div align=\"center\">9</div></td>");
			    mainString = mainString.concat("<td bgcolor=\"#CCCCCC\"><div align=\"center\">10</div></td>");
			    mainString = mainString.concat("<td bgcolor=\"#CCCCCC\"><div align=\"center\">A</div></td>");
			    mainString = mainString.concat("</tr>");
	
			    // The legend pairs each code letter with its text using the same style classes as
			    // the table cells.
			    mainString = mainString.concat("<tr><td colspan=\"11\" bgcolor=\"#CCFFFF\"><div align=\"center\">");
			    mainString = mainString.concat(ctx.getText(R.string.table_keys).toString());
			    mainString = mainString.concat("</div></td></tr><tr><td bgcolor=\"#CCFFFF\"></td>");
			    mainString = mainString.concat("<td bgcolor=\"#CCFFFF\"><div align=\"center\" class=\"H_style\">H</div></td>");
			    mainString = mainString.concat("<td colspan=\"2\" bgcolor=\"#CCFFFF\">");
			    mainString = mainString.concat(ctx.getText(R.string.table_hit).toString());
			    mainString = mainString.concat("</td><td bgcolor=\"#CCFFFF\"><div align=\"center\" class=\"S_style\">S</div></td>");
			    mainString = mainString.concat("<td colspan=\"2\" bgcolor=\"#CCFFFF\">");
			    mainString = mainString.concat(ctx.getText(R.string.table_stand).toString());
			    mainString = mainString.concat("</td><td bgcolor=\"#CCFFFF\"><div align=\"center\" class=\"P_style\">P</div></td>");
			    mainString = mainString.concat("<td colspan=\"3\" bgcolor=\"#CCFFFF\">");
			    mainString = mainString.concat(ctx.getText(R.string.table_split).toString());
			    mainString = mainString.concat("</td></tr><tr><td bgcolor=\"#CCFFFF\"></td><td bgcolor=\"#CCFFFF\" class=\"D_style\">D</td>");
			    mainString = mainString.concat("<td colspan=\"9\" bgcolor=\"#CCFFFF\">");
			    mainString = mainString.concat(ctx.getText(R.string.table_double_hit).toString());
			    mainString = mainString.concat("</td></tr><tr><td bgcolor=\"#CCFFFF\"></td>");
			    mainString = mainString.concat("<td bgcolor=\"#CCFFFF\" class=\"D_style\">DS</td>");
			    mainString = mainString.concat("<td colspan=\"9\" bgcolor=\"#CCFFFF\">");
			    mainString = mainString.concat(ctx.getText(R.string.table_double_stand).toString());
			    mainString = mainString.concat("</td></tr><tr><td bgcolor=\"#CCFFFF\"></td>");
			    mainString = mainString.concat("<td bgcolor=\"#CCFFFF\" class=\"R_style\">R</div></td>");
			    mainString = mainString.concat("<td colspan=\"9\" bgcolor=\"#CCFFFF\">");
			    mainString = mainString.concat(ctx.getText(R.string.table_surr1).toString());
			    mainString = mainString.concat("</td></tr><tr><td bgcolor=\"#CCFFFF\"></td>");
			    mainString = mainString.concat("<td bgcolor=\"#CCFFFF\" class=\"R_style\">RS</td>");
			    mainString = mainString.concat("<td colspan=\"9\" bgcolor=\"#CCFFFF\">");
			    mainString = mainString.concat(ctx.getText(R.string.table_surr_stand).toString());
			    mainString = mainString.concat("</td></tr></table></body></html>");

				} catch (IOException e) {
				e.printStackTrace();
			}
	
		// If either asset fails to open or read, the error is printed and whatever was built
		// before the failure is returned, which may be only "".
		return mainString;
	}

	/**
	 * Row keys in display order: hard totals 5 to 17, soft hands A,2 to A,9, then pairs 2,2 to A,A
	 * with T for the ten rank, 31 keys in all, each of which must exist in table.
	 */
	static String set [] = { "5","6","7","8","9","10","11","12","13","14","15","16","17","A,2","A,3","A,4","A,5","A,6","A,7","A,8","A,9",
		"2,2","3,3","4,4","5,5","6,6","7,7","8,8","9,9","T,T","A,A"};
	private static final String TAG = "Strategy";		
} //class Strategy
