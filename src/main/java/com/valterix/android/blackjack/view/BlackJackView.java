/*
 * Runs a one-screen blackjack table on Android. Button listeners and a touch gesture change the
 * shared GameState GS, and checkActionResult turns the DealingAction that GS records into
 * daemon-Timer animations. Those animations post each step back through runOnUiThread, carrying
 * the round through the player's turn and dealerTurn to checkWinner, which pays out into total.
 * After each step, setAllButtons and showTexts redraw every control from isDealingNow,
 * isFinishRound and isButtClicable. Settings, bankroll and statistics are read from
 * SharedPreferences in onStart and onResume and written back in onPause; a round still awaiting
 * the player's move is serialized to FILE_GS in onStop and redrawn by onStart.
 */
package com.valterix.android.blackjack.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valterix.ads.AdView;
import com.valterix.ads.AdViewListener;
import com.valterix.android.blackjack.model.CountSystem;
import com.valterix.android.blackjack.model.DealingAction;
import com.valterix.android.blackjack.model.Deck;
import com.valterix.android.blackjack.model.GameState;
import com.valterix.android.blackjack.model.Hand;
import com.valterix.android.blackjack.model.Statistic;
import com.valterix.android.blackjack.model.Strategy;
import com.valterix.android.blackjack.premium.MobirooActivity;
import com.valterix.message.data.MessageDataSetter;
import com.valterix.message.view.CreateTabsActivity;
import com.valterix.trace.ExceptionHandler;
import com.heyzap.sdk.HeyzapLib;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single activity that holds both the table views and the round flags; other threads (strategy
 * loading, message sync, ads and every Timer) reach the views only through runOnUiThread.
 */
public class BlackJackView extends Activity implements AdViewListener
{
	private static final String AD_URL = "http://ads.example/community/admin/ads/mobile/android_blackjack.jsp";
	private static final long AD_RELOAD_DELAY = 90000;

	private final boolean IS_SIMONS_BUILD = false;

	private static final String TAG = "Real BlackJack";
	/**
	 * myLog writes to the log only when this is true; as a compile-time false constant it turns
	 * every myLog call into a no-op.
	 */
	public static final boolean DEBUG = false;

	/**
	 * Replaced by a new dim-screen lock with ON_AFTER_RELEASE in every onCreate; onStart,
	 * onRestart and onStop acquire or release it according to sett_isPrevSleep.
	 */
	static PowerManager.WakeLock wakeLock;
	
	/**
	 * Private file holding the serialized GameState of a round left while the player still had to
	 * act; onStop writes it, and onStart deletes it once it has been read back.
	 */
	protected static final String FILE_GS = "gs.dat";

	/**
	 * Longer and shorter side of the display whatever the orientation, so the layout is always
	 * computed for a portrait table.
	 */
	private static int screenSizeHeight;
	private static int screenSizeWidth;

	
	/**
	 * Set false in onStart just before the strategy thread starts and true when that thread ends;
	 * getStrategy polls it so advice is never asked of a table that is still loading.
	 */
	private static boolean doneReadingStrategyFile = false;

	/**
	 * The whole round and shoe. Every game step reads and changes it, and drawAndCountCard
	 * replaces it with a fresh copy whenever a card is counted, so a GameState reference taken
	 * before a flip may no longer be GS after it.
	 */
	private static GameState GS;
	/**
	 * Built once on a background thread in onCreate; playSound calls the static
	 * MediaController.playSound rather than this instance.
	 */
	private static MediaController mediaContr;
	
	/**
	 * Chosen in onStart from the countSystem setting; any name other than the three checked there
	 * falls back to KO.
	 */
	public static CountSystem countSystem;

	// Menu items and dialogs
	private static final int MENU_DEPOSIT = 1;
	/**
	 * These ids serve both as menu item ids and as showDialog ids, so each value must stay
	 * distinct from the others in the group; onOptionsItemSelected and onCreateDialog switch on
	 * the same numbers.
	 */
	private static final int MENU_SETTINGS = 2;
	private static final int MENU_TABLES = 3;
	private static final int MENU_HELP = 4;
	private static final int MENU_INFO = 5;
	private static final int MENU_MESSAGES = 7;
	private static final int MENU_QUIT = 8;
	private static final int MENU_COUNT = 9;
	private static final int MENU_STATISTIC = 10;
	private static final int FIRST_COUNT = 11;
	private static final int FIRST_ADVICE = 12;
	private static final int EXCEPTION = 13;
	private static final int DIALOG_FEEDBACK = 14;
	private static final int DIALOG_WELCOME = 6;
	// Sounds
	private static final int SOUND_SHUFFLE = 1;
	/**
	 * Ids passed to playSound, which maps each one to a raw sound resource; an id without a case
	 * there plays nothing.
	 */
	private static final int SOUND_WIN = 2;
	private static final int SOUND_PUSH = 3;
	private static final int SOUND_BJ = 4;
	private static final int SOUND_LOSE = 5;
	private static final int SOUND_BUST = 6;
	private static final int SOUND_DEAL = 7;
	private static final int SOUND_CLEAR = 8;
	private static final int SOUND_SPLIT = 9;

	/**
	 * Filled by the message thread in onStart from MessageDataSetter.
	 */
	private boolean isDBEmpty = true;
	/**
	 * False while cards are flipping or the dealer plays. setAllButtons then keeps the enable
	 * flags from before but disables every action button and shows its pressed image, so a tap
	 * cannot start a second move in the middle of an animation.
	 */
	private boolean isButtClicable = true;

	/**
	 * Worked out by setAllButtons only while isButtClicable is true; resetForNewRound and
	 * resumeSavedGame set all three true before recomputing them.
	 */
	private boolean doubleButtEnable;
	private boolean splitButtEnable;
	private boolean surrButtEnable;

	/**
	 * Chips added by a deposit or an auto-deposit: the stored amount (500 by default) in the ad
	 * version until feedback is left, 5000 otherwise.
	 */
	int depositAmount;
	private boolean showNoMoreWelcom = false;
	/**
	 * Lives only in this instance, so the welcome dialog appears at most once per activity even
	 * though onStart runs again on every return to it.
	 */
	private boolean welcomeShowed = false;
	private boolean firstAdvice = true;
	private boolean firstCount = true;
	/**
	 * Persisted in onPause and, by the feedback dialog, at once; feedBackLeft also decides between
	 * auto-deposit and the no-money toast in checkBet and the deal button.
	 */
	private boolean firstFeedback = true;
	private boolean feedBackLeft = false;
	/**
	 * Outcome codes passed to statistic.upate, with PUSH below.
	 */
	public static final int DEALER = 2;
	public static final int PLAYER = 1;

	private static int runCount = 0;
	private static int adCount = 0;

	/**
	 * Copies of the preferences read in onStart. Being static, they keep the last values read, and
	 * setAllButtons, the strategy file name and the payout code all check them.
	 */
	protected static String sett_style;
	protected static String sett_advice;
	protected static String sett_decks;
	protected static String sett_double;
	protected static String sett_showCount;
	protected static String sett_cheating;
	protected static String sett_countSystem;
	protected static String sett_countView;

	protected static boolean sett_isSound;
	protected static boolean sett_isPrevSleep;
	protected static boolean sett_HitStandButt;
	protected static boolean sett_doubBetButt;
	protected static boolean sett_surr;
	protected static boolean sett_showSums;
	protected static boolean sett_insurance;
	protected static boolean sett_DAS;
	protected static boolean sett_stayS17;

	/**
	 * Vertical stretch factor: usable height in design units divided by 480, so y positions spread
	 * to fill taller screens and squeeze on shorter ones.
	 */
	static float koefExtension;
	/**
	 * Base text size in scaled pixels, derived in onCreate from the screen height in dp.
	 */
	static float mainTextSize;
	/**
	 * Pixel correction subtracted from the y of the hand labels: 40 times (koefExtension - 1), cut
	 * to an int. A factor of 1.044 gives 1, and 0.933 gives -2, which moves the labels down.
	 */
	static int koefExtText;
	public static final int PUSH = 3;
	/**
	 * Built in onStart from the rule settings and handed to the strategy thread.
	 */
	String stratFileName;
	Strategy strategy;

	/**
	 * Pixels per design unit: the short side of the screen divided by 320, so a 480-wide screen
	 * gives 1.5.
	 */
	static float scale;
	/**
	 * Maps a card-view index to a drawable. Index 0 is the blank card, 1 to 52 the card faces set
	 * in setupAllViews, and 55 and 56 two further images; the remaining slots stay 0.
	 */
	private int[] cardViewId = new int[60];
	/**
	 * Only dealer slots 0 to 9 and player slots 0 to 16 are found and laid out. An unsplit hand
	 * uses player slots 7 onward, hand 0 of a split uses slots 0 onward and hand 1 slots 9 onward.
	 */
	ImageView[] dealHandView = new ImageView[15];
	ImageView[] playHandView = new ImageView[20];
	/**
	 * Index 0 labels the unsplit hand and, after a split, hand 1; index 1 labels hand 0 of a
	 * split, which sits further left.
	 */
	TextView[] playerHandMess = new TextView[2];
	ImageView newRound_Butt, hit_stand_Butt, insurNo_Butt;
	ImageView bet1_Butt, bet5_Butt, bet25_Butt, bet100_Butt;
	ImageView hit_Butt, deal_Butt, stand_Butt, surr_Butt, double_Butt;
	ImageView split_Butt, insur_Butt, even_Butt, advice_Butt, count_Butt, heyzap_Butt;
	ImageView doub_bet_Butt, zero_bet_Butt;
	ImageView message_Butt;
	ImageView shoe_Butt;
	TextView betViewUp;
	TextView betViewDown, insurTextView;
	TextView totalView;
	TextView countText;
	TextView dealerHandMess, advTextView;
	ImageView cutCardView;
	ImageView advView;

	ImageView image_top, image_mid, image_bottom;
	AnimationDrawable clickAnimation;
	AnimationDrawable flipAnimation;

	/**
	 * Each animation pairs a tick counter with a daemon Timer: the first tick starts the effect
	 * and the next one finishes it and cancels the timer. The pairs are static, so starting
	 * another animation of the same kind resets its counter.
	 */
	static int pushCount = 0;
	static Timer pushTime;
	static int nextCardCount = 0;
	static Timer nextCardTime;
	static int shuffCount = 0;
	static Timer shuffTime;
	static int showCount = 0;
	static Timer countTime;
	static int adviceCount = 0;
	static Timer adviceTime;
	/**
	 * Base animation period in ms: card flips tick every 400 ms, the dealer every 1000 ms (2.5
	 * times) and the shuffle every 1600 ms (4 times).
	 */
	static long showPause = 400;
	/**
	 * Next free dealer slot; slots 0 and 1 hold the first two cards, so every round starts at 2.
	 */
	static int curentDealerViewNumber = 2;
	/**
	 * Player slot counter. For an unsplit hand showPlayerHand adds 7, so the starting value 2 puts
	 * the first hit in slot 9, after the dealt cards in slots 7 and 8.
	 */
	static int curentPlayerViewNumber = 2;
	static int flipDealCount = 0;
	static Timer flipDealTime;

	/**
	 * State of the dealer's turn. dealerShowCount is -1 for one idle tick, 0 while the dealer
	 * draws and 1 once checkEndDealerTurn has settled the round; dealerShow2 tells whether the
	 * hole card has been turned.
	 */
	Timer timeDealerUpdate;
	int dealerShowCount;
	boolean dealerShow2;
	ImageView nextCard;
	static int flipPlayCount = 0;
	static Timer flipPlayTime;

	/**
	 * Starts at 5 from preferences and drops by one for each new round, down to -1; while it is
	 * above 0 the new-round button gets the click2_ background.
	 */
	protected static int countClicked;

	static int fAceCount = 0;
	static Timer fAceTime;
	/**
	 * View index of hand 0's first card, kept for the whole slide animation of a split.
	 */
	static int splitedID_0;
	static int splitedID_1;
	static int spCou = 0;
	static Timer splitTime;
	static int pauseCount = 0;
	static Timer pauseTime;
	static int flipCount;
	static Timer flipTime;

	/**
	 * Period of checkOwerTotal in ms; the first check runs as soon as onResume schedules it.
	 */
	private static final long DELAY_CHECK_TOTAL = 1000;
	static Timer checkOverTotalTimer;

	/**
	 * Also set when the shoe falls to the cut point in showDealerHand or showPlayerHand, and after
	 * settings ask for a new deck; the next deal then shuffles before dealing.
	 */
	public static boolean isShuffleTime; // This value for initialize Views for
											// shuffling animation
	public static boolean isGameTryToStop = false;
	/**
	 * Chips staked for the next or current round, restored from lastBet in onResume.
	 */
	int bet;
	/**
	 * Bankroll kept as a double because blackjack pays 3:2 and surrender returns half: a bet of 5
	 * gives back 12.5 on a blackjack.
	 */
	double total;
	/**
	 * Last total seen by checkOwerTotal. Every deposit also sets it, so adding 5000 to a total of
	 * 100 is not taken for a rise past five times (100 + bet).
	 */
	double preTotal;
	/**
	 * isDealingNow runs from the deal until the new-round button, isFinishRound is set once the
	 * round is settled and isDealerTurn from dealerTurn on; onStop reads all three to decide
	 * whether the round can be resumed.
	 */
	private boolean isDealingNow = false;
	private boolean isFinishRound = false;
	private boolean isInsurance = false;
	private boolean isNewMessage = false;
	private boolean isDealerTurn;

	/**
	 * Win, loss and push record; stored as a string under the key statistic in onPause and shown
	 * by the statistics dialog.
	 */
	public Statistic statistic;

	SharedPreferences sett;
	ImageView logoView;
	private AdView adView;
	// The pending ad retry of doLogoInsteadOfWebView; onDestroy clears it.
	private volatile Thread adRetry;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(!IS_SIMONS_BUILD)
		{
			HeyzapLib.setFlags(8388608);
			HeyzapLib.load(this, false);
		}

		// requestWindowFeature has to be called before setContentView, which comes further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		@SuppressWarnings("deprecation")
		int h = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		@SuppressWarnings("deprecation")
		int w = getWindow().getWindowManager().getDefaultDisplay().getWidth();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The longer side is always treated as the height, so an 800 x 480 landscape display is
		// laid out as 480 wide by 800 high.
		if (w >= h)
		{
			screenSizeHeight = w;
			screenSizeWidth = h;
		} 
		else
		{
			screenSizeHeight = h;
			screenSizeWidth = w;
		}

		scale = (float) screenSizeWidth / 320;
		// Screen height in dp divided by 33 and cut to a whole number: 800 px at density 1.5 gives
		// 533 / 33 = 16.
		mainTextSize = (int) (metrics.heightPixels / metrics.density / 33);
		if (screenSizeHeight > 1000)
		{
			mainTextSize -= 2;
		}

		// Below 480 design units of height the title bar goes and the layout is squeezed: 240 x
		// 320 gives scale 0.75, 320 / 0.75 = 426.7 and a factor of 0.889. Otherwise 32 scaled
		// pixels come off first: 480 x 800 gives (800 - 48) / 1.5 / 480 = 1.044.
		if (screenSizeHeight / scale < 480)
		{
			setFullscreen();
			koefExtension = screenSizeHeight / scale / 480;
		}
		else
		{
			koefExtension = (screenSizeHeight - 32 * scale) / scale / 480;
		}

		// The layout must be set before any findViewById, here and in setupAllViews.
		setContentView(R.layout.main_blackjack);
		koefExtText = (int) (4 * (koefExtension - 1) * 10);

		// The ad view is inflated into its parent only once per instance; as its listener this
		// activity gets onFinishFetchAd and onAdFetchFailure, which switch between the ad and the
		// logo.
		if (isAdVersion() && adView == null)
		{
			adView = (AdView) View.inflate(this, R.layout.ad_view, null);
			AbsoluteLayout adViewParent = (AbsoluteLayout) findViewById(R.id.adViewParent);
			adViewParent.addView(adView);
			adView.setAdViewListener(this);
		}

		if (logoView == null)
		{
			logoView = (ImageView) findViewById(R.id.ad_gen);
		}

		// Without a connection the logo shows from the start, and doWebView, run from onStart,
		// schedules a later retry.
		if (isAdVersion() && checkConnectivity())
		{
			adView.setVisibility(View.VISIBLE);
			logoView.setVisibility(View.INVISIBLE);
		}
		else
		{
			logoView.setVisibility(View.VISIBLE);
			if (adView != null)
				adView.setVisibility(View.INVISIBLE);
		}
		
		
		// When the banner variant is on (false in this class), a banner 50 design units high,
		// stretched by koefExtension, replaces both the ad and the logo.
		if (isMobirooVersion())
		{	
			LinearLayout adViewParent = (LinearLayout) findViewById(R.id.mobirooBannerHolder);
			View mobirooBanner = MobirooActivity.getBanner(this, adViewParent);

			AbsoluteLayout.LayoutParams parentParams = new AbsoluteLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);

			adViewParent.setLayoutParams(parentParams);
						
			LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, (int) (50 * scale * koefExtension));
			
			mobirooBanner.setLayoutParams(childParams);
			
			
			if (logoView != null)
				logoView.setVisibility(View.INVISIBLE);
			
			if (adView != null)
				adView.setVisibility(View.INVISIBLE);
			
			adViewParent.addView(mobirooBanner);			

		}		
		 
		
			// The MediaController is built off the UI thread, and only while the static field is
			// still null, so later creates reuse the first one.
			new Thread()
			{
				public void run()
				{
					if (mediaContr == null)
					{
						mediaContr = new MediaController(BlackJackView.this);
					}
				}
			}.start();

		// A new wake lock replaces the static one on every create. sett_isPrevSleep still holds
		// the value read by an earlier onStart (false on a first start), and onStart applies the
		// setting again anyway.
		wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
				"My Tag");
		if (sett_isPrevSleep)
		{
			obtainWakeLock();
		}
		else
		{
			releaseWakeLock();
		}

	}

	@Override
	protected void onStart()
	{
		// sett has to be assigned before the message thread starts, because that thread reads
		// userName from it.
		sett = PreferenceManager.getDefaultSharedPreferences(this);

		// The MessageDataSetter constructor does the sync on this thread; its static flags are
		// read only after it returns.
		new Thread()
		{
			public void run()
			{
				String userName = sett.getString("userName", "");
				myLog("UserName=" + userName);
				int appID = getApplicatinID();
				myLog("AppName=" + appID);
				new MessageDataSetter(BlackJackView.this, appID, userName, 0);
				isNewMessage = MessageDataSetter.isHasNewMess;
				isDBEmpty = MessageDataSetter.isDBEmpty;
				// The buttons were set before the sync ended: set them again to show the message button.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						setAllButtons();
					}
				});
			}
		}.start();

		// Get Settings from SharedPreferences
		showNoMoreWelcom = sett.getBoolean("showNoMoreWelcom", false);
		sett_isSound = sett.getBoolean("isSound", true);
		// With sound on, the hardware volume keys control the music stream that the game sounds
		// use; otherwise they control the ringer.
		if (sett_isSound)
		{
			// Control sound only for need stream to playback
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		else
		{
			// Control only Ringtone setting
			setVolumeControlStream(AudioManager.STREAM_RING);
		}

		sett_advice = sett.getString("advice", "AB"); // AB, AF, AN
		sett_insurance = sett.getBoolean("insurance", false);
		sett_doubBetButt = sett.getBoolean("doubleBet", true);
		sett_HitStandButt = sett.getBoolean("hitStand", true);
		sett_showSums = sett.getBoolean("showSumm", true);
		// Any hit17 value other than S17 means the dealer hits soft 17.
		sett_stayS17 = sett.getString("hit17", "S17").equals("S17");
		sett_double = sett.getString("double_kind", "DA2");
		sett_DAS = sett.getBoolean("doubleAfterSplit", true);
		sett_surr = sett.getBoolean("surrender", true);
		sett_style = sett.getString("style", "US"); // US, EUR;
		sett_decks = sett.getString("decks", "1");
		sett_showCount = sett.getString("showCounting", "CtBut"); // CtBut,CtFull,CtRound,CtNone
		sett_countSystem = sett.getString("countSystem", "Hi-Lo");
		if (sett_countSystem.equals("Hi-Lo"))
		{
			countSystem = CountSystem.HILO;
		}
		else if (sett_countSystem.equals("Hi-Opt I"))
		{
			countSystem = CountSystem.HIOPT1;
		}
		else if (sett_countSystem.equals("Hi-Opt II"))
		{
			countSystem = CountSystem.HIOPT2;
		}
		else
		{
			countSystem = CountSystem.KO;
		}
		
		sett_countView = sett.getString("countView", "Full"); // Full, Both, True, Running
		sett_cheating = sett.getString("cheating", "CheatButt"); // CheatNo, CheatButt, CheatFull

		// Create file name
		stratFileName = "";
		// One token per rule: six decks with S17, DA2, double after split, surrender and US style
		// give 4D_S17_DA2_DAS_LS_US_. Deck counts found in 45678 share the 4D tables.
		if ("45678".contains(sett_decks))
		{
			stratFileName = stratFileName.concat("4D_");
		}
		else
		{
			stratFileName = stratFileName.concat(sett_decks + "D_");
		}

		if (sett_stayS17)
		{
			stratFileName = stratFileName.concat("S17_");
		}
		else
		{
			stratFileName = stratFileName.concat("H17_");
		}
		// Any double rule other than DA2 or D10 is taken as D9, matching isDoubleEn.
		if (sett_double.equals("DA2"))
		{
			stratFileName = stratFileName.concat("DA2_");
		}
		else if (sett_double.equals("D10"))
		{
			stratFileName = stratFileName.concat("D10_");
		}
		else
		{
			stratFileName = stratFileName.concat("D9_");
		}
		if (sett_DAS)
		{
			stratFileName = stratFileName.concat("DAS_");
		}
		else
		{
			stratFileName = stratFileName.concat("NoDAS_");
		}
		// Surrender in EUR style gives the ES token, in US style LS; no surrender gives NS.
		if (sett_surr && sett_style.equals("EUR"))
		{
			stratFileName = stratFileName.concat("ES_");
		}
		else if (sett_surr)
		{
			stratFileName = stratFileName.concat("LS_");
		}
		else
		{
			stratFileName = stratFileName.concat("NS_");
		}
		if (sett_style.equals("US"))
		{
			stratFileName = stratFileName.concat("US_");
		}
		else
		{
			stratFileName = stratFileName.concat("EU_");
		}


		// Feedback flags come from preferences only until feedback is left in this instance; after
		// that the values in memory win.
		if (!feedBackLeft)
		{
			firstFeedback = sett.getBoolean("firstFeedback", true);
			feedBackLeft = sett.getBoolean("feedBackLeft", false);
		}
		// In this class isAdVersion returns true, so until feedback is left the deposit is the
		// stored amount, 500 by default; after that it is 5000.
		if (isAdVersion() && !feedBackLeft)
		{
			depositAmount = 500;
			depositAmount = sett.getInt("depositAmount", depositAmount);
		}
		else
		{
			depositAmount = 5000;
		}

		// The bankroll is stored as an int plus a float fraction: 1002.5 is kept as 1002 and 0.5.
		// A sum below 0 or above 100 000 000 resets to one deposit.
		total = sett.getInt("total", depositAmount) + sett.getFloat("totalFraction", 0);
		if (total < 0 || total > 100000000)
		{
			total = depositAmount;
		}
		// Starting both values equal means checkOwerTotal sees no change until the first payout.
		preTotal = total;

		// An empty stored string means no record yet; anything else is parsed by Statistic.
		String statStr = sett.getString("statistic", "");
		if(statStr.equals(""))
		{
			statistic = new Statistic();
		}
		else
		{
			statistic = new Statistic(statStr);
		}

		// Reset before the thread starts, so getStrategy waits for the table of the current rules
		// and not for one read on an earlier start.
		doneReadingStrategyFile = false;
		new Thread()
		{
			public void run()
			{
				strategy = new Strategy();
				myLog("FILE NAME - " + stratFileName);
				strategy.readTableFile(stratFileName, BlackJackView.this);
				doneReadingStrategyFile = true;
			};
		}.start();

		// Initialize All Views and Put their in needed place
		setupAllViews();
		// setupAllViews has to run first, since the other two use views it finds; putAllViews also
		// needs the buttons that initAllButtons looks up.
		initAllButtons();
		putAllViews();
		showCountText(false);

		// A saved round replaces GS and its file is deleted once redrawn, so it is resumed only
		// once. Without one, a new shoe is built and isShuffleTime forces a shuffle before the
		// first deal.
		if (readGSFromFile())
		{
			resumeSavedGame();
			deleteFile(FILE_GS);
		}
		else
		{
			// Initialize GameState
			GS = new GameState(Integer.parseInt(sett_decks), (int) total);
			resetForNewRound();
			isShuffleTime = true;
			cutCardView.setVisibility(View.VISIBLE);
		}

		updateTotalView();
		// Configure All Buttons
		setAllButtons();

		// The wake lock follows the setting read now; onCreate used the value from the previous
		// start.
		sett_isPrevSleep = sett.getBoolean("preventFromSleeping", false);
		if (sett_isPrevSleep)
		{
			obtainWakeLock();
		}
		else
		{
			releaseWakeLock();
		}
		advView.setVisibility(View.INVISIBLE);
		showGameState();
		// The ad check runs off the UI thread because doWebView may sleep through a retry and
		// tests connectivity.
		if (isAdVersion())
		{
			new Thread()
			{
				public void run()
				{
					doWebView();
				}
			}.start();
		}

		// showNoMoreWelcom comes from preferences, welcomeShowed from this instance, so the dialog
		// shows once per activity until the user turns it off.
		if (!showNoMoreWelcom && !welcomeShowed)
		{
			welcomeShowed = true;
			showDialog(DIALOG_WELCOME);
		}

		super.onStart();
	}

	@Override
	protected void onResume()
	{
		isGameTryToStop = false;

		
		SharedPreferences sett = PreferenceManager.getDefaultSharedPreferences(BlackJackView.this);		
		
		// Daemon timer that makes the first check at once and then one every DELAY_CHECK_TOTAL ms,
		// until onPause cancels it.
		checkOverTotalTimer = new Timer(true);
		checkOverTotalTimer.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				checkOwerTotal();
			}
		}, 0, DELAY_CHECK_TOTAL);

		// Preferences are read again here because onPause may have written newer values since
		// onStart.
		countClicked = sett.getInt("clicked", 5);
		myLog("settClicked - " + countClicked);

		bet = sett.getInt("lastBet", 0);
		showNoMoreWelcom = sett.getBoolean("showNoMoreWelcom", false);
		firstAdvice = sett.getBoolean("firstAdvice", true);
		firstCount = sett.getBoolean("firstCount", true);
		
		// Registered on every resume, before the first redraw.
		ExceptionHandler.register(this);

		// Redraws the bet and total labels with the bet just restored from lastBet.
		showTexts();

		if (adView != null)
			adView.onResume();

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Set first, so timer ticks already queued stop driving the round before the state is
		// saved.
		isGameTryToStop = true;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putInt("total", (int) total);
		// SharedPreferences has no double, so the fraction is stored as a float next to the int
		// part.
		prefEditor.putFloat("totalFraction", (float) (total - (int) total));
		prefEditor.putInt("clicked", countClicked);
		prefEditor.putInt("depositAmount", depositAmount);
		prefEditor.putBoolean("firstFeedback", firstFeedback);
		prefEditor.putBoolean("feedBackLeft", feedBackLeft);
		prefEditor.putInt("lastBet", bet);
		prefEditor.putString("statistic", statistic.getStatisticString());
		prefEditor.putBoolean("showNoMoreWelcom", showNoMoreWelcom);
		prefEditor.putBoolean("firstAdvice", firstAdvice);
		prefEditor.putBoolean("firstCount", firstCount);

		// commit writes synchronously, so the values are on disk before the activity can be
		// killed.
		prefEditor.commit();
		// Stops the bankroll check; onResume schedules a new timer because a cancelled Timer
		// cannot be reused.
		checkOverTotalTimer.cancel();

		if (adView != null)
		{
			adView.onPause();
		}

		super.onPause();
	}

	@Override
	protected void onStop()
	{
		// The round counts as finished unless the player is still choosing (dealing, not the
		// dealer's turn, not settled). Only such a round is redrawn by resumeSavedGame; any other
		// is cleared and a new one starts.
		GS.setRoundFinish(false);
		if (isDealerTurn || !isDealingNow || isFinishRound)
		{
			GS.setRoundFinish(true);
		}
		GS.setInsured(isInsurance);
		// Written on every stop, even between rounds, so the shoe and its position survive until
		// onStart reads them.
		writeGSToFile();

		if (sett_isPrevSleep)
		{
			releaseWakeLock();
		}

		super.onStop();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Reapplies the wake lock setting that onStop released.
		if (sett_isPrevSleep)
		{
			obtainWakeLock();
		}
		else
		{
			releaseWakeLock();
		}
	}

	@Override
	protected void onDestroy()
	{
		if (isAdVersion() && adView != null)
			adView.onDestroy();
		// Clearing adRetry makes a pending retry find that it is no longer the latest and skip
		// doWebView.
		adRetry = null;

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Only the request started by the settings menu (code 0) is handled; result 1 drops the
		// saved round and forces a shuffle before the next deal.
		if (requestCode == 0 && resultCode == 1)
		{
			myLog("NEW DECK");
			deleteFile(FILE_GS);
			isShuffleTime = true;
		}
	}

	/**
	 * Rebuilds the enabled state, image and visibility of every control from GS and the flags. It
	 * runs before the first deal as well, so each hand it reads is first checked for null.
	 */
	private void setAllButtons()
	{
		// 1. Setting availability of all buttons

		if (isButtClicable) // if all buttons clicable
		{
			// Split needs exactly one hand of at most two cards, a splittable pair and a total of
			// at least GS.getBet() for the second stake; a total of 40 with a bet of 50 keeps it
			// off.
			Hand h = GS.getPlayerHand()[0];
			if (h != null && GS.getNumHand() == 1 && h.size() <= 2 && h.isSplitable() && total >= GS.getBet())
			{
				splitButtEnable = true;
			}
			else
			{
				splitButtEnable = false;
			}

			// After a split, doubling the current hand also needs the double-after-split rule.
			if (GS.getNumHand() == 1)
			{
				h = GS.getPlayerHand()[GS.getCurHand()];
				if (h != null && h.size() == 2 && isDoubleEn(h))
				{
					doubleButtEnable = true;
				}
				else
				{
					doubleButtEnable = false;
				}
			}
			else
			{
				h = GS.getPlayerHand()[GS.getCurHand()];
				myLog("Second hand= " + h);
				if (h != null && h.size() == 2 && isDoubleEn(h) && sett_DAS)
				{
					doubleButtEnable = true;
				}
				else
				{
					doubleButtEnable = false;
				}
			}

			// h now holds the current hand; surrender needs two cards, no split and the surrender
			// rule.
			if (h != null && h.size() == 2 && GS.getNumHand() == 1 && sett_surr)
			{
				surrButtEnable = true;
			}
			else
			{
				surrButtEnable = false;
			}
		}
		

		// All five backgrounds are reset first, so only the advised button keeps the highlight.
		hit_Butt.setBackgroundResource(R.drawable.click1);
		stand_Butt.setBackgroundResource(R.drawable.click1);
		double_Butt.setBackgroundResource(R.drawable.click1);
		surr_Butt.setBackgroundResource(R.drawable.click1);
		split_Butt.setBackgroundResource(R.drawable.click1);

		// In the AF advice mode the suggested move's button gets the click background; getStrategy
		// blocks until the strategy thread has finished.
		if (sett_advice.equals("AF") && GS.getDealerHand() != null && GS.getPlayerHand()[GS.getCurHand()] != null)
		{
			// If we show advice, choose right button
			getStrategy();
			char ch = Strategy.getAdvice(GS.getDealerHand(), GS.getPlayerHand()[GS.getCurHand()], GS.getNumHand() == 1);
			switch (ch)
			{
			case 'D':
				double_Butt.setBackgroundResource(R.drawable.click);
				break;
			case 'H':
				hit_Butt.setBackgroundResource(R.drawable.click);
				break;
			case 'P':
				split_Butt.setBackgroundResource(R.drawable.click);
				break;
			case 'R':
				surr_Butt.setBackgroundResource(R.drawable.click);
				break;
			case 'S':
				stand_Butt.setBackgroundResource(R.drawable.click);
				break;
			default:
				break;
			}

		}
		// Make visible and disable BEGIN

		// 2. Show all needed buttons
		zero_bet_Butt.setVisibility(isDealingNow ? View.INVISIBLE : View.VISIBLE);
		// Bet buttons share screen positions with the action buttons (see putAllViews), so each
		// pair is shown for opposite values of isDealingNow.
		zero_bet_Butt.setEnabled(!isDealingNow);
		
		doub_bet_Butt.setVisibility(sett_doubBetButt ? (isDealingNow ? View.INVISIBLE : View.VISIBLE) : View.INVISIBLE);
		doub_bet_Butt.setEnabled(sett_doubBetButt && !isDealingNow);
		
		heyzap_Butt.setVisibility(isDealingNow ? View.INVISIBLE : View.VISIBLE);
		heyzap_Butt.setEnabled(!isDealingNow);
		
		bet1_Butt.setVisibility(isDealingNow ? View.INVISIBLE : View.VISIBLE);
		bet1_Butt.setEnabled(!isDealingNow);
		bet5_Butt.setVisibility(isDealingNow ? View.INVISIBLE : View.VISIBLE);
		bet5_Butt.setEnabled(!isDealingNow);
		bet25_Butt.setVisibility(isDealingNow ? View.INVISIBLE : View.VISIBLE);
		bet25_Butt.setEnabled(!isDealingNow);
		bet100_Butt.setVisibility(isDealingNow ? View.INVISIBLE : View.VISIBLE);
		bet100_Butt.setEnabled(!isDealingNow);
		deal_Butt.setVisibility(isDealingNow ? View.INVISIBLE : View.VISIBLE);
		deal_Butt.setEnabled(!isDealingNow);
		hit_Butt.setVisibility(isDealingNow ? View.VISIBLE : View.INVISIBLE);
		// While isButtClicable is false the action buttons show their pressed images and stay
		// disabled.
		hit_Butt.setEnabled(isDealingNow & isButtClicable);
		hit_Butt.setImageResource(!isFinishRound & isButtClicable ? R.drawable.hit_butt : R.drawable.hit_butt_push);
		stand_Butt.setVisibility(isDealingNow ? View.VISIBLE : View.INVISIBLE);
		stand_Butt.setEnabled(isDealingNow & isButtClicable);
		stand_Butt.setImageResource(!isFinishRound & isButtClicable ? R.drawable.stand_butt : R.drawable.stand_butt_push);
		split_Butt.setVisibility(isDealingNow ? View.VISIBLE : View.INVISIBLE);
		split_Butt.setEnabled(isDealingNow & isButtClicable & splitButtEnable);
		split_Butt.setImageResource(splitButtEnable & isButtClicable ? R.drawable.split_butt : R.drawable.split_butt_push);
		double_Butt.setVisibility(isDealingNow ? View.VISIBLE : View.INVISIBLE);
		double_Butt.setEnabled(isDealingNow & isButtClicable & doubleButtEnable);
		double_Butt.setImageResource(doubleButtEnable & isButtClicable ? R.drawable.double_butt : R.drawable.double_butt_push);
		surr_Butt.setVisibility(isDealingNow ? (sett_surr ? View.VISIBLE : View.INVISIBLE) : View.INVISIBLE);
		surr_Butt.setEnabled(isDealingNow & isButtClicable & surrButtEnable);
		surr_Butt.setImageResource(surrButtEnable & isButtClicable ? R.drawable.surr_butt : R.drawable.surr_butt_push);
		// The gesture pad is shown only during a round that is not yet settled; it also needs the
		// hitStand setting to be enabled.
		hit_stand_Butt.setVisibility(isDealingNow ? (isFinishRound ? View.INVISIBLE : View.VISIBLE) : View.INVISIBLE);
		hit_stand_Butt.setEnabled(sett_HitStandButt & isDealingNow & !isFinishRound & isButtClicable);
		// The background is only changed at the end of a round, when the new-round button becomes
		// visible.
		if (isFinishRound)
		{
			newRound_Butt.setBackgroundResource(countClicked > 0 ? R.drawable.click2_ : R.drawable.clear_card);
		}
		newRound_Butt.setVisibility(isFinishRound ? View.VISIBLE : View.INVISIBLE);
		newRound_Butt.setEnabled(isFinishRound);
		advice_Butt.setImageResource(isDealingNow & isButtClicable ? R.drawable.advice_butt : R.drawable.advice_butt_push);
		advice_Butt.setVisibility(sett_advice.equals("AB") ? View.VISIBLE : View.INVISIBLE);
		advice_Butt.setEnabled(isDealingNow & isButtClicable);
		// Insurance and even-money buttons stay hidden here; settInsurButt is the only place that
		// shows them.
		insur_Butt.setVisibility(View.INVISIBLE);
		insurNo_Butt.setVisibility(View.INVISIBLE);
		even_Butt.setVisibility(View.INVISIBLE);

		// CtBut shows a count button; CtFull always shows the count text; CtRound shows it only
		// between rounds or after settlement; any other value hides it.
		if (sett_showCount.equals("CtBut"))
		{
			count_Butt.setVisibility(View.VISIBLE);
			count_Butt.setEnabled(isButtClicable || isFinishRound || !isDealingNow);
			count_Butt.setImageResource(R.drawable.count_butt);
		}
		else
		{
			count_Butt.setEnabled(false);
			if (sett_showCount.equals("CtFull"))
			{
				showCountText(true);
			}
			else
			{
				showCountText(sett_showCount.equals("CtRound") && (isFinishRound || !isDealingNow));
			}

		}
		
				
		message_Butt.setEnabled(isNewMessage);
		message_Butt.setVisibility(isNewMessage ? View.VISIBLE : View.INVISIBLE);

		// In CheatFull mode the next card shows at all times, except between rounds when a shuffle
		// is due, since the deal button calls GS.shuffle before dealing.
		if (sett_cheating.equals("CheatFull"))
		{
			if (isFinishRound || !isDealingNow)
			{
				if (isShuffleTime)
				{
					System.out.println("INVISIBLE");
					shoe_Butt.setImageResource(R.drawable.shoe_butt);
					nextCard.setVisibility(View.INVISIBLE);
				}
				else
				{
					showNextCard();
				}
			}
			else
			{
				showNextCard();
			}
		}
		else
		{
			nextCard.setVisibility(View.INVISIBLE);
			shoe_Butt.setImageResource(R.drawable.shoe_butt);
		}

		// Make visible and disable END

	}

	/**
	 * Hides the betting and action buttons and offers even money (isEven, when the player has a
	 * blackjack) or insurance, plus the decline button; the chosen button then continues through
	 * checkBJs or the even-money listener.
	 */
	private void settInsurButt(boolean isEven)
	{
		// Make visible and disable BEGIN

		zero_bet_Butt.setVisibility(View.INVISIBLE);
		doub_bet_Butt.setVisibility(View.INVISIBLE);
		heyzap_Butt.setVisibility(View.INVISIBLE);
		bet1_Butt.setVisibility(View.INVISIBLE);
		bet5_Butt.setVisibility(View.INVISIBLE);
		bet25_Butt.setVisibility(View.INVISIBLE);
		bet100_Butt.setVisibility(View.INVISIBLE);
		deal_Butt.setVisibility(View.INVISIBLE);
		hit_Butt.setVisibility(View.INVISIBLE);
		stand_Butt.setVisibility(View.INVISIBLE);
		split_Butt.setVisibility(View.INVISIBLE);
		double_Butt.setVisibility(View.INVISIBLE);
		surr_Butt.setVisibility(View.INVISIBLE);

		hit_stand_Butt.setVisibility(isDealingNow ? (isFinishRound ? View.INVISIBLE : View.VISIBLE) : View.INVISIBLE);
		newRound_Butt.setVisibility(isFinishRound ? View.VISIBLE : View.INVISIBLE);
		advice_Butt.setVisibility(isDealingNow ? (sett_advice.equals("AB") ? View.VISIBLE : View.INVISIBLE) : View.INVISIBLE);

		if (isEven)
		{
			even_Butt.setVisibility(View.VISIBLE);
			even_Butt.setEnabled(true);
		}
		else
		{
			insur_Butt.setVisibility(View.VISIBLE);
			insur_Butt.setEnabled(true);
		}

		insurNo_Butt.setVisibility(View.VISIBLE);
		insurNo_Butt.setEnabled(true);
		// In AF advice mode the decline button gets the highlight.
		if (sett_advice.equals("AF"))
		{
			insurNo_Butt.setBackgroundResource(R.drawable.click);
		}

		// Make visible and disable END
	}

	

	/**
	 * Text for the diagnostic dialog; drawAndCountCard or checkOwerTotal set it just before
	 * showDialog(EXCEPTION), and the exception thrown by that dialog's button carries it.
	 */
	String errorMessage = "";

	/**
	 * Unchecked exception whose message and getError both return the diagnostic text given to the
	 * constructor.
	 */
	class BlackJackCustomException extends RuntimeException
	{
		String mistake = null;

		public BlackJackCustomException(String err)
		{
			super(err);
			mistake = err;
		}

		public String getError()
		{
			return mistake;
		}
	}

	/**
	 * Serializes GS with Java serialization. An IOException is dropped, so a failed write only
	 * means no round is resumed; a NullPointerException is reported instead of thrown.
	 */
	private void writeGSToFile()
	{
		try
		{
			FileOutputStream fileOut = openFileOutput(FILE_GS, MODE_WORLD_READABLE);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(GS);

			out.flush();
			out.close();
		}
		catch (IOException e)
		{
		}
		catch (NullPointerException npe)
		{
			ExceptionHandler.submitInternalErrorReport(npe);
		}
	}

	/**
	 * Returns true only when a GameState was read back. A missing, unreadable or incompatible file
	 * leaves GS unchanged and returns false, and onStart then starts a new game;
	 * try-with-resources closes the stream in every case.
	 */
	private boolean readGSFromFile()
	{
		boolean isRead = false;

		try (FileInputStream fileIn = openFileInput(FILE_GS))
		{
			ObjectInputStream inp = new ObjectInputStream(fileIn);
			GS = (GameState) inp.readObject();
			isRead = true;
		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException | ClassNotFoundException e)
		{
		}

		return isRead;
	}

	/**
	 * Clears the table and flags for betting. The enable flags are set true before setAllButtons
	 * so it recomputes them from the current hands, and both view counters go back to 2, the first
	 * free slot after the two dealt cards.
	 */
	private void resetForNewRound()
	{
		// Clear All Views
		clearHandsView();

		// Set All Flags to false;
		insurTextView.setText("");
		GS.setAction(DealingAction.NONE);
		isDealingNow = false;
		isInsurance = false;
		isFinishRound = false;
		isDealerTurn = false;

		splitButtEnable = true;
		doubleButtEnable = true;
		surrButtEnable = true;

		setAllButtons();
		
		curentPlayerViewNumber = 2;
		curentDealerViewNumber = 2;
	}

	/**
	 * Redraws a round left mid-turn from GS: the dealer's upcard in slot 0, image 56 in slot 1,
	 * the player's cards in their slots and the sums as labels. A NullPointerException from
	 * missing hands falls back to a fresh round.
	 */
	private void resumeSavedGame()
	{
		try
		{

			if (!GS.isRoundFinish())
			{
				clearHandsView();
				int hand1Sum, hand0Sum;
				/* Initialize dealer hand */
				curentDealerViewNumber = 2;
				// The counter points just past the cards already shown: one hand of 3 cards (slots
				// 7 to 9) gives 3, i.e. slot 10; hand 1 of a split with 2 cards (slots 9 and 10)
				// gives 11.
				if (GS.getNumHand() == 1)
				{
					curentPlayerViewNumber = GS.getPlayerHand()[0].size();
				}
				else
				{
					if (GS.getCurHand() == 0)
					{
						curentPlayerViewNumber = GS.getPlayerHand()[0].size();
					}
					else
					{
						curentPlayerViewNumber = GS.getPlayerHand()[1].size() + 9;
					}
				}

				drawCard(dealHandView[0], GS.getDealerHand().getViewID(0));
				// Slot 1 gets image 56, as after the opening deal, until dealerShow2Card turns the
				// hole card.
				drawCard(dealHandView[1], 56);

				/* Initialize player hands */
				if (GS.getNumHand() == 1)
				{
					for (int i = 0; i < GS.getPlayerHand()[0].size(); i++)
					{
						drawCard(playHandView[i + 7], GS.getPlayerHand()[0].getViewID(i));
					}
					// validateSum gives 121 for an unsplit blackjack, so it is shown as 21.
					if (validateSum(GS.getPlayerHand()[0].sum(), false) == 121)
					{
						hand0Sum = 21;
					}
					else
					{
						hand0Sum = validateSum(GS.getPlayerHand()[0].sum(), false);
					}
					if (sett_showSums)
					{
						playerHandMess[0].setText(String.valueOf(hand0Sum));
					}
					else
					{
						playerHandMess[0].setText("");
					}
				}
				else
				{
					for (int i = 0; i < GS.getPlayerHand()[1].size(); i++)
					{
						drawCard(playHandView[i + 9], GS.getPlayerHand()[1].getViewID(i));
					}
					for (int i = 0; i < GS.getPlayerHand()[0].size(); i++)
					{
						drawCard(playHandView[i], GS.getPlayerHand()[0].getViewID(i));
					}
					if (validateSum(GS.getPlayerHand()[0].sum(), false) == 121)
					{
						hand0Sum = 21;
					}
					else
					{
						hand0Sum = validateSum(GS.getPlayerHand()[0].sum(), false);
					}
					// After a split, hand 0's value goes to playerHandMess[1] and hand 1's to
					// playerHandMess[0]; a bust (-1) shows the bust text instead of a number.
					playerHandMess[1].setText(hand0Sum == -1 ? getText(R.string.bust) : String.valueOf(hand0Sum));
					if (validateSum(GS.getPlayerHand()[1].sum(), false) == 121)
					{
						hand1Sum = 21;
					}
					else
					{
						hand1Sum = validateSum(GS.getPlayerHand()[1].sum(), false);
					}
					playerHandMess[0].setText(hand1Sum == -1 ? getText(R.string.bust) : String.valueOf(hand1Sum));
				}

				// The restored round continues with the player to act, with the insurance taken
				// before the stop.
				isDealingNow = true;
				isInsurance = GS.isInsured();
				isFinishRound = false;
				isDealerTurn = false;

				splitButtEnable = true;
				doubleButtEnable = true;
				surrButtEnable = true;

			}
			else
			{
				// Initialize All Flags
				// Clear All Views
				resetForNewRound();
			}
		}
		catch (NullPointerException e)
		{
			// Initialize All Flags
			// Clear All Views
			resetForNewRound();
		}
	}

	/**
	 * Adds b to the bet. If the result is above total, auto-deposit tops up the bankroll; the ad
	 * version without feedback instead cuts the bet to the whole bankroll. Total 100, bet 90 and b
	 * 25 give 115: auto-deposit makes total 5100 and bet 115, the other case gives bet 100.
	 */
	private void checkBet(int b)
	{
		int newBet;
		newBet = bet + b;
		if (newBet <= total)
		{
			bet = newBet;
		}
		else
		{
			if (!isAdVersion() || feedBackLeft)
			{
				// When even one deposit cannot cover the bet, total becomes the new bet plus one
				// deposit: total 100, new bet 6000 and a deposit of 5000 give 11000. preTotal
				// follows so checkOwerTotal ignores the jump.
				if(newBet >= total + depositAmount)
				{					
					total = newBet + depositAmount;
					preTotal = total;
				}
				else
				{
					total += depositAmount;
					preTotal = total;
				}
				bet = newBet;
	
				writeToast(getText(R.string.toast_autodeposit).toString());
			}
			else
			{
				// The cast drops any fraction of total, so a total of 100.5 allows a bet of 100.
				bet = (int)total;
				writeToast(getText(R.string.toast_nomoney).toString());				
			}
		}
	}

	/**
	 * Turns the raw sum from Hand.sum into a value that can be compared. 2 to 21 pass unchanged,
	 * 22 to 99 become -1 (bust), 100 to 121 lose 90 (107 gives 17), and 221 stays 221 for the
	 * dealer, becomes 121 for an unsplit player and 21 after a split. Anything else, such as 0 or
	 * 1, gives 0. A bust therefore ranks below any standing total.
	 */
	public int validateSum(int s, boolean dealer)
	{
		if (1 < s && s <= 21) // Hand without Ace
		{

		}
		else if (21 < s && s < 100) // Bust
		{
			s = -1;
		}
		else if (100 <= s && s <= 121) // Hand with Ace
		{
			s = s - 90;
		}
		else if (s == 221) // Blackjack Dealer && Not Splitted Player
		{
			s = dealer ? 221 : (GS.getNumHand() == 1 ? 121 : 21);
		}
		else
		// Wrong hand
		{			
			myLog("WRONG in invalidate method");
			s = 0;
		}
		return s;
	}

	/**
	 * Doubling needs a total of at least GS.getBet(). Then DA2 allows any two cards, D9 raw sums
	 * 9, 10 or 11 or soft 109 and 110, and D10 sums 10 or 11 or soft 110; any other rule string
	 * refuses.
	 */
	private boolean isDoubleEn(Hand h)
	{
		boolean canDouble;
		if (total < GS.getBet())
		{
			canDouble = false;
		}
		else
		{
			int ss = h.sum();

			if (sett_double.equals("DA2"))
			{
				canDouble = true;
			}
			else if (sett_double.equals("D9") && (ss == 9 || ss == 10 || ss == 11 || ss == 110 || ss == 109))
			{
				canDouble = true;
			}
			else if (sett_double.equals("D10") && (ss == 10 || ss == 11 || ss == 110))
			{
				canDouble = true;
			}
			else
			{
				canDouble = false;
			}
		}
		return canDouble;
	}

	/**
	 * Dispatches on the action GS recorded for the last move. Each branch starts the animation
	 * that carries the round on, and showGameState redraws at once, before the first timer tick.
	 */
	private void checkActionResult()
	{
		DealingAction action = GS.getAction();
		switch (action)
		{
		case DEAL:
			isButtClicable = false;
			setAllButtons();
			showDealindFirst();
			break;

		case HIT:
			// A hit that reaches 21 counts as the last card, so the turn ends without a stand.
			int ss = validateSum(GS.getPlayerHand()[GS.getCurHand()].sum(), false);
			myLog("HIT. Sum - " + ss);
			if (ss == 21)
			{
				showPlayerHand(true);
			}
			else
			{
				showPlayerHand(false);
			}
			break;

		case STAND:
			checkEndPlayerTurn();
			break;

		case DOUBLE:
			myLog("DOUBLE. Curent hand - " + GS.getCurHand());
			myLog("SUM = " + GS.getPlayerHand()[GS.getCurHand()].sum());
			// The doubled stake comes out of total here. A busted double is recorded as BUST so
			// that dealerTurn, checkEndDealerTurn and checkWinner treat the hand as settled.
			total -= GS.getBet();
			updateTotalView();
			if (validateSum(GS.getPlayerHand()[GS.getCurHand()].sum(), false) == -1)
			{
				GS.setAction(DealingAction.BUST);
			}
			else
			{
				GS.setAction(DealingAction.DOUBLE);
			}
			showPlayerHand(true);
			break;

		case SPLIT:
			// A split takes a second stake equal to the round bet before the slide animation
			// starts.
			total -= GS.getBet();
			updateTotalView();

			showSplitAnimation();

			break;
		case BUST:
			showPlayerHand(true);
			break;

		case SURRENDER:
			// Surrender turns the hole card without checking the dealer turn and gives back half
			// the hand's bet: a bet of 10 returns 5.
			dealerShow2Card(false);
			playerHandMess[0].setText(getText(R.string.surrender));
			isFinishRound = true;
			setAllButtons();
			total += GS.getPlayerHand()[0].getBet() * 0.5;
			updateTotalView();
			break;
		default:
			break;

		}
		showGameState();
		
	}

	/**
	 * Settles blackjacks right after the deal or after the insurance choice. In US style the
	 * dealer's hand is checked first: a dealer blackjack ends the round at once, as a push if the
	 * player has one too. EUR style checks only the player, and a dealer blackjack is then settled
	 * in checkWinner. If nothing ends the round, the player's label is set and the buttons unlock.
	 */
	private void checkBJs()
	{
		if (sett_style.equals("US")) // Check if Dealer has BlackJack for
										// US-style
		{
			// US-Style
			if (validateSum(GS.getDealerHand().sum(), true) == 221) // Dealer
																	// has
																	// Blackjack
			{
				dealerShow2Card(false);
				if (validateSum(GS.getPlayerHand()[0].sum(), false) == 121) // Push
				{
					playerHandMess[0].setText(getText(R.string.push));
					// A push returns the stake taken at the deal.
					total += GS.getPlayerHand()[0].getBet();
					playSound(SOUND_PUSH);
					statistic.upate(PUSH,true);
				}
				else
				// Lose
				{
					playerHandMess[0].setText(getText(R.string.lose));
					playSound(SOUND_LOSE);
					statistic.upate(DEALER,true);
				}
				// Check if Insurance Bet.
				if (isInsurance)
				{
					// Insurance cost half the bet and pays 1.5 times the bet back: a bet of 20
					// cost 10 and returns 30.
					total += GS.getPlayerHand()[0].getBet() * 1.5;
					insurTextView.setText(getText(R.string.ins_won) + " ".concat(String.valueOf(GS.getPlayerHand()[0].getBet())));
				}
				updateTotalView();
				isFinishRound = true;
				setAllButtons();
			}
			else
			{
				if (sett_style.equals("US") && isInsurance)
				{
					insurTextView.setText(getText(R.string.ins_lose));
				}

				// Now Check for Blackjack from player Hand
				if (validateSum(GS.getPlayerHand()[0].sum(), false) == 121)
				{
					// Uncover Dealer 2 card
					dealerShow2Card(false);
					// Blackjack from Hand.
					if (validateSum(GS.getDealerHand().sum(), true) == 221) // Push
					{
						playerHandMess[0].setText(getText(R.string.push));
						total += GS.getPlayerHand()[0].getBet();
						playSound(SOUND_PUSH);
						statistic.upate(PUSH,true);
					}
					else
					{
						playerHandMess[0].setText(getText(R.string.blackjack));
						// A blackjack returns 2.5 times the stake, i.e. 3:2 plus the stake: a bet
						// of 10 returns 25.
						total += GS.getPlayerHand()[0].getBet() * 2.5;
						playSound(SOUND_BJ);
						statistic.upate(PLAYER,true);
					}
					updateTotalView();
					isFinishRound = true;
					setAllButtons();
				}
				else
				{
					// With sums hidden, the label shows only the blackjack or bust text and stays
					// empty for any plain total.
					if (!sett_showSums)
					{
						String s = showHandState(GS.getPlayerHand()[0]);
						if (s.equals(getText(R.string.blackjack)) || s.equals(getText(R.string.bust)))
						{
							playerHandMess[0].setText(s);
						}
						else
						{
							playerHandMess[0].setText("");
						}
					}
					else
					{
						playerHandMess[0].setText(showHandState(GS.getPlayerHand()[0]));
					}
					// Buttons unlock only here or in the EUR branch below; the deal locked them in
					// checkActionResult.
					isButtClicable = true;
					setAllButtons();
				}

			}

		}
		else
		{
			// EUR-Style
			if (validateSum(GS.getPlayerHand()[0].sum(), false) == 121)
			{
				// Uncover Dealer 2 card
				dealerShow2Card(false);

				// Blackjack from Hand.
				if (validateSum(GS.getDealerHand().sum(), true) == 221)
				{
					// Dealer have blackjack too - Push
					playerHandMess[0].setText(getText(R.string.push));
					total += GS.getPlayerHand()[0].getBet();
					playSound(SOUND_PUSH);
					statistic.upate(PUSH,true);
				}
				else
				{
					playerHandMess[0].setText(getText(R.string.blackjack));
					total += GS.getPlayerHand()[0].getBet() * 2.5;
					playSound(SOUND_BJ);
					statistic.upate(PLAYER,true);
				}
				updateTotalView();
				isFinishRound = true;
				setAllButtons();
			}
			else
			{
				// Check sums for show or not
				if (!sett_showSums)
				{
					String s = showHandState(GS.getPlayerHand()[0]);
					if (s.equals(getText(R.string.blackjack)) || s.equals(getText(R.string.bust)))
					{
						playerHandMess[0].setText(s);
					}
					else
					{
						playerHandMess[0].setText("");
					}
				}
				else
				{
					playerHandMess[0].setText(showHandState(GS.getPlayerHand()[0]));
				}
				isButtClicable = true;
				setAllButtons();
			}
		}
	}

	/**
	 * Decides where play goes once a hand is done: to the dealer for a single hand or after hand 1
	 * of a split. After hand 0 it moves to hand 1; a stand moves at once, while any other end
	 * (bust, double, 21) first waits a showPause through splitPause, so the last flip stays on
	 * screen.
	 */
	private void checkEndPlayerTurn()
	{
		if (GS.getNumHand() == 1)
		{
			dealerTurn();
		}
		else
		{

			if (GS.getCurHand() == 1)
			{
				dealerTurn();
			}
			else
			{
				if (GS.getAction() == DealingAction.STAND)
				{
					GS.setCurHand(1);
					// Hand 1 of a split holds one card, so this hit gives its second card; slot 10
					// comes right after hand 1's first card in slot 9.
					GS.checkAction(DealingAction.HIT);
					curentPlayerViewNumber = 10;
					checkActionResult();
				}
				else
				{
					splitPause(showPause);
				}
			}

		}
	}

	/**
	 * Pays out once the dealer stops. If reading the dealer hand throws, the error is reported and
	 * dh keeps its start value of -1.
	 */
	private void checkWinner()
	{
		int ph1, dh = -1, ph2;
		try
		{
			dh = validateSum(GS.getDealerHand().sum(), true);
		}
		catch (Exception e)
		{
			ExceptionHandler.submitInternalErrorReport(e);
		}
		// Insurance is settled here, apart from the US-style dealer blackjack, which checkBJs
		// handles before play; it pays 1.5 times the round bet when the dealer has 221.
		if (isInsurance)
		{
			if (dh == 221) // Insurance Won
			{
				total += GS.getBet() * 1.5;
				insurTextView.setText(getText(R.string.ins_won) + " ".concat(String.valueOf(GS.getBet())));
				updateTotalView();
			}
			else
			{
				insurTextView.setText(getText(R.string.ins_lose));
			}
		}

		// BUST means the last hand busted, which was already counted when its card was shown. Only
		// hand 0 of a split still needs settling here, unless it busted too.
		if (GS.getAction() == DealingAction.BUST) // Player bust
		{
			if (GS.getNumHand() != 1)
			{
				ph1 = validateSum(GS.getPlayerHand()[0].sum(), false);
				if (dh < ph1)
				{
					total += GS.getPlayerHand()[0].getBet() * 2;
					playerHandMess[1].setText(getText(R.string.win));
					playSound(SOUND_WIN);
					statistic.upate(PLAYER,false);
				}
				else
				{
					if (dh == ph1)
					{
						total += GS.getPlayerHand()[0].getBet();
						playerHandMess[1].setText(getText(R.string.push));
						playSound(SOUND_PUSH);
						statistic.upate(PUSH,false);
					}
					else if (ph1 != -1)
					{
						playerHandMess[1].setText(getText(R.string.lose));
						playSound(SOUND_LOSE);
						statistic.upate(DEALER,false);
					}
				}
				updateTotalView();
			}

		}
		else
		{

			// On a dealer bust, each hand that did not bust gets twice its own bet back.
			if (dh == -1) // Dealer is bust
			{
				if (GS.getNumHand() == 1)
				{
					ph1 = validateSum(GS.getPlayerHand()[0].sum(), false);
					if (ph1 != -1)
					{
						total += GS.getPlayerHand()[0].getBet() * 2;
						playerHandMess[0].setText(getText(R.string.win));
						playSound(SOUND_WIN);
						statistic.upate(PLAYER,false);
					}
				}
				else
				{
					ph1 = validateSum(GS.getPlayerHand()[0].sum(), false);
					if (ph1 != -1)
					{
						total += GS.getPlayerHand()[0].getBet() * 2;
						playerHandMess[1].setText(getText(R.string.win));
						playSound(SOUND_WIN);
						statistic.upate(PLAYER,false);
					}

					if (validateSum(GS.getPlayerHand()[1].sum(), false) != -1)
					{
						total += GS.getPlayerHand()[1].getBet() * 2;
						playerHandMess[0].setText(getText(R.string.win));
						// The win sound plays for hand 1 only when hand 0 did not already play it.
						if (ph1 == -1)
						{
							playSound(SOUND_WIN);
						}
						statistic.upate(PLAYER,false);
					}
				}
			}
			else
			// Dealer hand is good
			{
				if (GS.getNumHand() == 1)
				{
					ph1 = validateSum(GS.getPlayerHand()[0].sum(), false);
					// An unsplit blackjack that reaches this point is paid 2.5 times, or pushes
					// when the dealer also has 221.
					if (ph1 == 121) // Blackjack Hand without Blackjack Dealer
					{
						if (dh != 221)
						{
							total += GS.getPlayerHand()[0].getBet() * 2.5;
							playerHandMess[0].setText(getText(R.string.blackjack));
							playSound(SOUND_BJ);
							statistic.upate(PLAYER,true);
						}
						else
						{
							playerHandMess[0].setText(getText(R.string.push));
							total += GS.getPlayerHand()[0].getBet();
							playSound(SOUND_PUSH);
							statistic.upate(PUSH,true);
						}
					}
					else
					{
						// For other totals the three comparisons are exclusive, so exactly one
						// outcome is paid and recorded; a dealer 221 beats any player total.
						if (ph1 > dh)
						{
							total += GS.getPlayerHand()[0].getBet() * 2;
							playerHandMess[0].setText(getText(R.string.win));
							playSound(SOUND_WIN);
							statistic.upate(PLAYER,false);
						}
						if (ph1 == dh)
						{
							total += GS.getPlayerHand()[0].getBet();
							playerHandMess[0].setText(getText(R.string.push));
							playSound(SOUND_PUSH);
							statistic.upate(PUSH,false);
						}
						if (ph1 < dh)
						{
							playerHandMess[0].setText(getText(R.string.lose));
							playSound(SOUND_LOSE);
							statistic.upate(DEALER,false);
						}
					}
				}
				else
				{
					// Split hands are settled one after the other, each with its own bet; hand 0's
					// text goes to playerHandMess[1].
					ph1 = validateSum(GS.getPlayerHand()[0].sum(), false);
					if (ph1 > dh)
					{
						total += GS.getPlayerHand()[0].getBet() * 2;
						playerHandMess[1].setText(getText(R.string.win));
						statistic.upate(PLAYER,false);
					}
					if (ph1 == dh)
					{
						total += GS.getPlayerHand()[0].getBet();
						playerHandMess[1].setText(getText(R.string.push));
						statistic.upate(PUSH,false);
					}
					if (ph1 < dh && ph1 != -1)
					{
						playerHandMess[1].setText(R.string.lose);
						statistic.upate(DEALER,false);
					}

					ph2 = validateSum(GS.getPlayerHand()[1].sum(), false);
					if (ph2 > dh)
					{
						total += GS.getPlayerHand()[1].getBet() * 2;
						statistic.upate(PLAYER,false);
						playerHandMess[0].setText(getText(R.string.win));
					}
					if (ph2 == dh)
					{
						total += GS.getPlayerHand()[1].getBet();
						statistic.upate(PUSH,false);
						playerHandMess[0].setText(getText(R.string.push));
					}
					if (ph2 < dh)
					{
						statistic.upate(DEALER,false);
						playerHandMess[0].setText(getText(R.string.lose));
					}
					// One sound for both hands: a win if either beats the dealer, otherwise a push
					// if either ties, otherwise a loss.
					if (ph1 <= dh && ph2 <= dh)
					{

						if (ph1 == dh || ph2 == dh)
						{
							playSound(SOUND_PUSH);
						}
						else
						{
							playSound(SOUND_LOSE);
						}
					}
					else
					{
						playSound(SOUND_WIN);
					}
				}
			}
			updateTotalView();
		}
	}

	/**
	 * Text for a raw sum: 221 is blackjack, 22 to 99 bust, a soft sum shows both values (106 gives
	 * 6 (16)), and other values show as the number. 110 needs its own case because the general
	 * form would give 10 (110).
	 */
	public String showHandState(Hand hand)
	{
		int sum = hand.sum();
		String showStr = "";
		if (sum == 221)
		{
			showStr = getText(R.string.blackjack).toString();
		}
		else if (21 < sum && sum < 100)
		{
			showStr = getText(R.string.bust).toString();
		}
		else if (sum == 110)
		{
			showStr = "10 (20)";
		}
		else if (sum > 100)
		{
			showStr = sum - 100 + " (1" + (sum - 100) + ")";
		}
		else
		{
			showStr = String.valueOf(sum);
		}
		return showStr;
	}

	/**
	 * Locks the buttons and starts the dealer timer at 1000 ms per tick (2.5 x 400). After a bust
	 * or double, dealerShowCount starts at -1, adding one idle tick that is longer than the
	 * player's last flip, which completes on its second 400 ms tick.
	 */
	private void dealerTurn()
	{
		isDealerTurn = true;
		isButtClicable = false;
		setAllButtons();
		dealerShow2 = false;
		if (GS.getAction() == DealingAction.BUST || GS.getAction() == DealingAction.DOUBLE)
		{
			dealerShowCount = -1;
		}
		else
		{
			dealerShowCount = 0;
		}

		timeDealerUpdate = new Timer(true);
		timeDealerUpdate.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				// Checked both here and in the posted runnable, since a tick may already be queued
				// when onPause sets the flag.
				if(isGameTryToStop)
				{
					timeDealerUpdate.cancel();
				}
				else
				{
					updateDealerHand();
				}
			}
		}, 0, (long)(showPause * 2.5));

	}

	/*
	 * Called by the dealer timer; advances the dealer's turn on the UI thread.
	 */
	private void updateDealerHand()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(isGameTryToStop)
				{
					timeDealerUpdate.cancel();
				} 
				else if (dealerShowCount == -1)
				{
					dealerShowCount++;
				}
				else if (dealerShowCount == 0)
				{
					// The first working tick turns the hole card and each later one draws a card.
					// checkEndDealerTurn runs when a flip completes and raises dealerShowCount to
					// 1 once the dealer stops, so the following tick ends the round.
					if (!dealerShow2)
					{
						dealerShow2 = true;
						dealerShow2Card(true);
					}
					else
					{
						GS.checkAction(DealingAction.DEALER_HIT);
						showDealerHand(true);
					}
				}
				else if (dealerShowCount >= 1)
				{
					timeDealerUpdate.cancel();
					isFinishRound = true;
					setAllButtons();
				}
			}
		});
	}

	private void checkEndDealerTurn()
	{
		if (GS != null && GS.getDealerHand() != null)
		{
			int dealerSumm = validateSum(GS.getDealerHand().sum(), true);
			// 107 is a soft 17 in the encoded sum. The dealer stops on it under the
			// stand-on-soft-17 rule, or when every hand of the player has busted. Otherwise the timer
			// draws again on the next tick.
			if (GS.getDealerHand().sum() == 107)
			{
				if (sett_stayS17 || (GS.getAction() == DealingAction.BUST && validateSum(GS.getPlayerHand()[0].sum(), false) == -1))
				{
					dealerShowCount++;
					checkWinner();
				}
			}
			else
			{
				// Hard totals stop at 17 or more or on a bust. Below 17 the dealer also stops
				// early after a split when the last hand busted and hand 0 is a bust too.
				if (dealerSumm >= 17 || dealerSumm == -1)
				{
					dealerShowCount++;
					checkWinner();
				}
				else if (GS.getAction() == DealingAction.BUST)
				{
					if (GS.getPlayerHand()[1] != null)
					{
						if (validateSum(GS.getPlayerHand()[0].sum(), false) == -1)
						{
							dealerShowCount++;
							checkWinner();
						}
					}
				}
			}
		}
		else
		{
			// Something wrong

			// Initialize All Flags
			// Clear All Views
			resetForNewRound();
		}
	}

	/**
	 * Turns the hole card: slot 1 is first drawn blank (index 0), then flipped to the dealer's
	 * second card. isCheck decides whether checkEndDealerTurn runs after the flip, which only the
	 * dealer's turn asks for.
	 */
	private void dealerShow2Card(boolean isCheck)
	{
		drawCard(dealHandView[1], 0);
		String s = GS.getDealerHand().get(1);
		flipDealerCard(dealHandView[1], s, dealerHandMess, GS.getDealerHand(), isCheck);
	}

	/**
	 * Flips the dealer's newest card into the next free slot. First, a shoe of at most 26 cards
	 * (deck settings containing 1 or 2) or 52 cards (other settings) marks the next round for a
	 * shuffle and shows the cut card.
	 */
	private void showDealerHand(boolean isCheck)
	{
		int shuffleTime = 52;
		
		if (sett_decks.contains("1") || sett_decks.contains("2"))
		{
			shuffleTime = 26;
		}

		if (GS.getShoe().size() <= shuffleTime)
		{
			isShuffleTime = true;
			cutCardView.setVisibility(View.VISIBLE);
		}

		Hand dh = GS.getDealerHand();
		flipDealerCard(dealHandView[curentDealerViewNumber++], dh.get(dh.size() - 1), dealerHandMess, dh, isCheck);
	}

	/**
	 * Flips the newest card of the current hand after the same cut-card check as the dealer. An
	 * index out of range is reported and ends the activity.
	 */
	private void showPlayerHand(boolean isLast)
	{
		int shuffleTime = 52;

		try
		{
			if (sett_decks.contains("1") || sett_decks.contains("2"))
			{
				shuffleTime = 26;
			}

			if (GS.getShoe().size() <= shuffleTime)
			{
				isShuffleTime = true;
				cutCardView.setVisibility(View.VISIBLE);
			}

			if (GS.getNumHand() == 1)
			{
				Hand h0 = GS.getPlayerHand()[0];
				// Flip the last card of the hand.
				flipPlayerCard(playHandView[curentPlayerViewNumber + 7], h0.get(h0.size() - 1), playerHandMess[0], h0, isLast);
				curentPlayerViewNumber++;
			}
			else
			{ // Splited hand
				int cH = GS.getCurHand();
				Hand h0 = GS.getPlayerHand()[cH];
				TextView handText;
				if (cH == 0)
				{
					handText = playerHandMess[1];
				}
				else
				{
					handText = playerHandMess[0];
				}
				// Flip the last card of the current hand.
				flipPlayerCard(playHandView[curentPlayerViewNumber], h0.get(h0.size() - 1), handText, h0, isLast);
				curentPlayerViewNumber++;
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			ExceptionHandler.submitInternalErrorReport(e);
			finish();
		}
	}

	private void showTexts()
	{

		// During a round the bet shows in the upper label with the currency; between rounds it
		// shows in the lower one, as a plain 0 when nothing is staked.
		if (isDealingNow) // Show Bet
		{
			betViewUp.setText(bet == 0 ? " ".concat(getText(R.string.bet_up).toString()) : " ".concat(getText(R.string.bet_up).toString())
					.concat(getText(R.string.currency).toString()).concat(String.valueOf(bet)));
			betViewDown.setText("");
		}
		else
		// Show bet NON-Dealing mode
		{
			betViewUp.setText("");
			betViewDown.setText(bet == 0 ? "0" : getText(R.string.currency).toString().concat(String.valueOf(bet)));
		}

		updateTotalView();
	}

	/**
	 * Blanks both image and background of player slots 0 to 16 and dealer slots 0 to 9; the
	 * background has to be cleared because each flip leaves its animation there.
	 */
	private void clearHandsView()
	{
		int i = 0;
		for (i = 0; i < 17; i++)
		{
			playHandView[i].setImageResource(cardViewId[0]);
			playHandView[i].setBackgroundResource(cardViewId[0]);
		}
		dealerHandMess.setText("");
		for (i = 0; i < 10; i++)
		{
			dealHandView[i].setImageResource(cardViewId[0]);
			dealHandView[i].setBackgroundResource(cardViewId[0]);
		}
		playerHandMess[0].setText("");
		playerHandMess[1].setText("");
	}

	/**
	 * id indexes cardViewId, not a card string; use drawAndCountCard to show a card from GS.
	 */
	private void drawCard(ImageView vievCard, int id)
	{
		vievCard.setImageResource(cardViewId[id]);
	}

	/**
	 * Counts the card on a copy of the game state. A positive result from countNewCard shows the
	 * card face. A negative one shows the EXCEPTION dialog with a dump of the state. In both cases
	 * the copy first replaces GS; zero leaves the view and GS as they were.
	 */
	private void drawAndCountCard(ImageView vievCard, final String card) throws BlackJackCustomException
	{
		if(!isGameTryToStop)
		{
			final GameState tmpGS = new GameState(GS);
			final int counted = tmpGS.getShoe().countNewCard(card);
			
			if(counted != 0)
			{
				GS = new GameState(tmpGS);
				if(counted > 0)
				{
					if(sett_showCount.equals("CtFull"))
					{
						showCountText(true);
					}
					// Deck.getDeckMapViewID maps the card string to its index in cardViewId.
					int id = Deck.getDeckMapViewID().get(card);
					vievCard.setImageResource(cardViewId[id]);
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							String s= ("Action=" + tmpGS.getAction());
							String s1=("Shoe=" + tmpGS.getShoe());
							String s2=("Shoe lenght=" + tmpGS.getShoe().size());
							String s3=("Dealer Hand=" + tmpGS.getDealerHand());
							String s4=("Player Number hands=" + tmpGS.getNumHand());
							String s5=("Hand 1=" + tmpGS.getPlayerHand()[0]);
							String s6=("Hand 2=" + tmpGS.getPlayerHand()[1]);
							String s7=("Current hand=" + tmpGS.getCurHand()+"1");
							String s8=("Dealing Card=" +card);
							
							errorMessage = "\n<br/> NEGATIVE_CARD_EXCEPTION<br/>\n" + s + "<br/>\n" + s1 + "<br/>\n" + s2 + "<br/>\n" + s3 + "<br/>\n"+ s4 + "<br/>\n" + s5 + "<br/>\n" + s6 + "<br/>\n" + s7 + "<br/>\n" + s8 + "<br/>\n";
							showDialog(EXCEPTION);
						}
					});
				}
			}
		}
	}

	private void showGameState()
	{
		setAllButtons();
		showTexts();
	}

	private void updateTotalView()
	{
		totalView.setText(getText(R.string.total) + String.valueOf(total));
	}

	/**
	 * Plays nothing when sound is off.
	 */
	private void playSound(int soundID)
	{
		if (sett_isSound)
		{
			switch (soundID)
			{
			case SOUND_SHUFFLE:
				MediaController.playSound(R.raw.shuffle);
				break;

			case SOUND_WIN:
				MediaController.playSound(R.raw.chips);
				break;

			case SOUND_PUSH:
				MediaController.playSound(R.raw.push);
				break;

			case SOUND_BJ:
				MediaController.playSound(R.raw.bj);
				break;

			case SOUND_LOSE:
				MediaController.playSound(R.raw.lose);
				break;

			case SOUND_BUST:
				MediaController.playSound(R.raw.bust);
				break;

			case SOUND_DEAL:
				MediaController.playSound(R.raw.deal);
				break;

			case SOUND_CLEAR:
				MediaController.playSound(R.raw.clear);
				break;

			case SOUND_SPLIT:
				MediaController.playSound(R.raw.split);
				break;
			}
		}
	}

	/**
	 * Fills cardViewId and finds the card and text views used by every other method, so it must
	 * run right after setContentView. Slots 53, 54 and 57 to 59 of cardViewId stay 0, the array's
	 * default.
	 */
	private void setupAllViews()
	{
		// Initialize cardViewId[]
		cardViewId[0] = R.drawable.clear_card;

		cardViewId[1] = R.drawable.c1;
		cardViewId[2] = R.drawable.c2;
		cardViewId[3] = R.drawable.c3;
		cardViewId[4] = R.drawable.c4;
		cardViewId[5] = R.drawable.c5;
		cardViewId[6] = R.drawable.c6;
		cardViewId[7] = R.drawable.c7;
		cardViewId[8] = R.drawable.c8;
		cardViewId[9] = R.drawable.c9;
		cardViewId[10] = R.drawable.c10;
		cardViewId[11] = R.drawable.c11;
		cardViewId[12] = R.drawable.c12;
		cardViewId[13] = R.drawable.c13;
		cardViewId[14] = R.drawable.c14;
		cardViewId[15] = R.drawable.c15;
		cardViewId[16] = R.drawable.c16;
		cardViewId[17] = R.drawable.c17;
		cardViewId[18] = R.drawable.c18;
		cardViewId[19] = R.drawable.c19;
		cardViewId[20] = R.drawable.c20;
		cardViewId[21] = R.drawable.c21;
		cardViewId[22] = R.drawable.c22;
		cardViewId[23] = R.drawable.c23;
		cardViewId[24] = R.drawable.c24;
		cardViewId[25] = R.drawable.c25;
		cardViewId[26] = R.drawable.c26;
		cardViewId[27] = R.drawable.c27;
		cardViewId[28] = R.drawable.c28;
		cardViewId[29] = R.drawable.c29;
		cardViewId[30] = R.drawable.c30;
		cardViewId[31] = R.drawable.c31;
		cardViewId[32] = R.drawable.c32;
		cardViewId[33] = R.drawable.c33;
		cardViewId[34] = R.drawable.c34;
		cardViewId[35] = R.drawable.c35;
		cardViewId[36] = R.drawable.c36;
		cardViewId[37] = R.drawable.c37;
		cardViewId[38] = R.drawable.c38;
		cardViewId[39] = R.drawable.c39;
		cardViewId[40] = R.drawable.c40;
		cardViewId[41] = R.drawable.c41;
		cardViewId[42] = R.drawable.c42;
		cardViewId[43] = R.drawable.c43;
		cardViewId[44] = R.drawable.c44;
		cardViewId[45] = R.drawable.c45;
		cardViewId[46] = R.drawable.c46;
		cardViewId[47] = R.drawable.c47;
		cardViewId[48] = R.drawable.c48;
		cardViewId[49] = R.drawable.c49;
		cardViewId[50] = R.drawable.c50;
		cardViewId[51] = R.drawable.c51;
		cardViewId[52] = R.drawable.c52;

		cardViewId[55] = R.drawable.c0_;
		cardViewId[56] = R.drawable.c0;

		// Initilise all TextViews
		betViewUp = (TextView) findViewById(R.id.bet_up);
		betViewDown = (TextView) findViewById(R.id.bet_down);
		totalView = (TextView) findViewById(R.id.total);

		dealHandView[0] = (ImageView) findViewById(R.id.dealer_hand0);
		dealHandView[1] = (ImageView) findViewById(R.id.dealer_hand1);
		dealHandView[2] = (ImageView) findViewById(R.id.dealer_hand2);
		dealHandView[3] = (ImageView) findViewById(R.id.dealer_hand3);
		dealHandView[4] = (ImageView) findViewById(R.id.dealer_hand4);
		dealHandView[5] = (ImageView) findViewById(R.id.dealer_hand5);
		dealHandView[6] = (ImageView) findViewById(R.id.dealer_hand6);
		dealHandView[7] = (ImageView) findViewById(R.id.dealer_hand7);
		dealHandView[8] = (ImageView) findViewById(R.id.dealer_hand8);
		dealHandView[9] = (ImageView) findViewById(R.id.dealer_hand9);
		playHandView[0] = (ImageView) findViewById(R.id.player_hand0);
		playHandView[1] = (ImageView) findViewById(R.id.player_hand1);
		playHandView[2] = (ImageView) findViewById(R.id.player_hand2);
		playHandView[3] = (ImageView) findViewById(R.id.player_hand3);
		playHandView[4] = (ImageView) findViewById(R.id.player_hand4);
		playHandView[5] = (ImageView) findViewById(R.id.player_hand5);
		playHandView[6] = (ImageView) findViewById(R.id.player_hand6);
		playHandView[7] = (ImageView) findViewById(R.id.player_hand7);
		playHandView[8] = (ImageView) findViewById(R.id.player_hand8);
		playHandView[9] = (ImageView) findViewById(R.id.player_hand9);
		playHandView[10] = (ImageView) findViewById(R.id.player_hand10);
		playHandView[11] = (ImageView) findViewById(R.id.player_hand11);
		playHandView[12] = (ImageView) findViewById(R.id.player_hand12);
		playHandView[13] = (ImageView) findViewById(R.id.player_hand13);
		playHandView[14] = (ImageView) findViewById(R.id.player_hand14);
		playHandView[15] = (ImageView) findViewById(R.id.player_hand15);
		playHandView[16] = (ImageView) findViewById(R.id.player_hand16);

		playerHandMess[0] = (TextView) findViewById(R.id.hand0_state);
		playerHandMess[1] = (TextView) findViewById(R.id.hand1_state);

		dealerHandMess = (TextView) findViewById(R.id.dealer_state);
		insurTextView = (TextView) findViewById(R.id.insur_text);

		advView = (ImageView) findViewById(R.id.advice_view);
		advTextView = (TextView) findViewById(R.id.advice_text);

		cutCardView = (ImageView) findViewById(R.id.cut_card);

		countText = (TextView) findViewById(R.id.count_text);
		// Initilise all imageViews
		image_top = (ImageView) findViewById(R.id.image_top);
		image_mid = (ImageView) findViewById(R.id.image_mid);
		image_bottom = (ImageView) findViewById(R.id.image_bottom);
		message_Butt = (ImageView) findViewById(R.id.message_butt);

		shoe_Butt = (ImageView) findViewById(R.id.shoe_butt);
		nextCard = (ImageView) findViewById(R.id.next_card);
	}

	/**
	 * Places each view in 320-unit design coordinates: x and size times scale, y times scale and
	 * koefExtension. At scale 1.5 and 1.044 the deal button at (120, 275) lands at x 180, y 430.
	 */
	private void putAllViews()
	{
		// Create and set Layout Params for All Views and putting it on mail
		// central point on the screen
		AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams((int) (70 * scale), (int) (70 * scale), 0,
				(int) (scale * 50 * koefExtension));
		image_top.setLayoutParams(param);
		AbsoluteLayout.LayoutParams param1 = new AbsoluteLayout.LayoutParams((int) (320 * scale), (int) (75 * scale), 0, (int) (170 * scale
				* koefExtension));
		image_mid.setLayoutParams(param1);
		AbsoluteLayout.LayoutParams param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (20 * scale), (int) (300 * scale * koefExtension));
		message_Butt.setLayoutParams(param2);
		param = new AbsoluteLayout.LayoutParams((int) (320 * scale), (int) (175 * scale), 0, (int) (355 * scale * koefExtension));
		image_bottom.setLayoutParams(param); /* Try to do not overlap others views */
		param2 = new AbsoluteLayout.LayoutParams((int) (60 * scale), (int) (80 * scale), (int) (260 * scale), (int) (60 * scale * koefExtension));
		shoe_Butt.setLayoutParams(param2);
		nextCard.setLayoutParams(param2);

		// Dealer slots step 15 units from x 133, so the 60-unit-wide cards overlap and only the
		// last one shows in full.
		for (int i = 0; i <= 9; i++)
		{
			param2 = new AbsoluteLayout.LayoutParams((int) (60 * scale), (int) (80 * scale), (int) ((133 + 15 * i) * scale),
					(int) (80 * scale * koefExtension));
			dealHandView[i].setLayoutParams(param2);

		}
		param2 = new AbsoluteLayout.LayoutParams((int) (80 * scale), (int) (20 * scale), (int) (130 * scale), (int) (160 * scale * koefExtension)
				- koefExtText);
		dealerHandMess.setLayoutParams(param2);
		dealerHandMess.setTextSize(mainTextSize);

		param2 = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				(int) (10 * scale), (int) (120 * scale * koefExtension));
		totalView.setLayoutParams(param2);
		totalView.setTextSize(mainTextSize - 1);

		param2 = new AbsoluteLayout.LayoutParams((int) (60 * scale), (int) (50 * scale), (int) (10 * scale), (int) (225 * scale * koefExtension));
		countText.setLayoutParams(param2);
		countText.setTextSize(mainTextSize - 4);

		// The count button uses the same box as the count text, which shows over it.
		count_Butt.setLayoutParams(param2);

		param2 = new AbsoluteLayout.LayoutParams((int) (60 * scale), (int) (50 * scale), (int) (250 * scale), (int) (225 * scale * koefExtension));
		advice_Butt.setLayoutParams(param2);

		param2 = new AbsoluteLayout.LayoutParams((int) (160 * scale), (int) (30 * scale), (int) (80 * scale), (int) (237 * scale * koefExtension));
		insurTextView.setLayoutParams(param2);
		insurTextView.setTextSize(mainTextSize);

		param2 = new AbsoluteLayout.LayoutParams((int) (72 * scale), (int) (110 * scale), (int) (250 * scale), (int) (265 * scale * koefExtension));
		cutCardView.setLayoutParams(param2);

		param2 = new AbsoluteLayout.LayoutParams((int) (80 * scale), (int) (80 * scale), (int) (120 * scale), (int) (275 * scale * koefExtension));
		deal_Butt.setLayoutParams(param2);
		param2 = new AbsoluteLayout.LayoutParams((int) (140 * scale), (int) (80 * scale), (int) (110 * scale), (int) (275 * scale * koefExtension));
		newRound_Butt.setLayoutParams(param2);

		param2 = new AbsoluteLayout.LayoutParams((int) (250 * scale), (int) (90 * scale), 70, (int) (280 * scale * koefExtension));
		hit_stand_Butt.setLayoutParams(param2);

		param2 = new AbsoluteLayout.LayoutParams((int) (150 * scale), AbsoluteLayout.LayoutParams.WRAP_CONTENT, (int) (85 * scale),
				(int) (380 * scale * koefExtension));
		advTextView.setLayoutParams(param2);
		advTextView.setTextSize(mainTextSize + 3);
		param2 = new AbsoluteLayout.LayoutParams((int) (150 * scale), (int) (25 * scale), (int) (85 * scale), (int) (380 * scale * koefExtension));
		advView.setLayoutParams(param2);

		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (72 * scale), (int) (420 * scale * koefExtension));
		// Insurance buttons share the action row at y 420; settInsurButt hides the buttons they
		// overlap.
		insur_Butt.setLayoutParams(param2);
		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (134 * scale), (int) (420 * scale * koefExtension));
		even_Butt.setLayoutParams(param2);
		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (196 * scale), (int) (420 * scale * koefExtension));
		insurNo_Butt.setLayoutParams(param2);

		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (10 * scale), (int) (420 * scale * koefExtension));
		surr_Butt.setLayoutParams(param2);
		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (72 * scale), (int) (420 * scale * koefExtension));
		split_Butt.setLayoutParams(param2);
		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (134 * scale), (int) (420 * scale * koefExtension));
		double_Butt.setLayoutParams(param2);
		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (196 * scale), (int) (420 * scale * koefExtension));
		hit_Butt.setLayoutParams(param2);
		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (258 * scale), (int) (420 * scale * koefExtension));
		stand_Butt.setLayoutParams(param2);

		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (10 * scale), (int) (365 * scale * koefExtension));
		heyzap_Butt.setLayoutParams(param2);

		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (10 * scale), (int) (420 * scale * koefExtension));
		bet1_Butt.setLayoutParams(param2);
		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (72 * scale), (int) (420 * scale * koefExtension));
		bet5_Butt.setLayoutParams(param2);
		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (134 * scale), (int) (420 * scale * koefExtension));
		bet25_Butt.setLayoutParams(param2);
		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (196 * scale), (int) (420 * scale * koefExtension));
		bet100_Butt.setLayoutParams(param2);
		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (258 * scale), (int) (420 * scale * koefExtension));
		zero_bet_Butt.setLayoutParams(param2);

		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (258 * scale), (int) (365 * scale * koefExtension));
		doub_bet_Butt.setLayoutParams(param2);

		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (120 * scale), (int) (258 * scale), (int) (338 * scale * koefExtension));
		betViewUp.setLayoutParams(param2);
		betViewUp.setTextSize(mainTextSize - 2);

		param2 = new AbsoluteLayout.LayoutParams((int) (50 * scale), (int) (50 * scale), (int) (258 * scale), (int) (420 * scale * koefExtension));
		betViewDown.setLayoutParams(param2);
		betViewDown.setTextSize(mainTextSize - 2);

		// Player slots step 15 units from x 28, so slot 7, the first card of an unsplit hand, sits
		// at x 133 under the dealer's first card.
		for (int i = 0; i <= 16; i++)
		{
			param2 = new AbsoluteLayout.LayoutParams((int) (60 * scale), (int) (80 * scale), (int) ((28 + 15 * i) * scale),
					(int) (275 * scale * koefExtension));
			playHandView[i].setLayoutParams(param2);
		}
		// Label heights are reduced by koefExtText pixels to keep them close to the cards on
		// stretched screens.
		param2 = new AbsoluteLayout.LayoutParams((int) (95 * scale), (int) (20 * scale), (int) (125 * scale), (int) (355 * scale * koefExtension)
				- koefExtText);
		playerHandMess[0].setLayoutParams(param2);
		playerHandMess[0].setTextSize(mainTextSize);
		param2 = new AbsoluteLayout.LayoutParams((int) (80 * scale), (int) (20 * scale), (int) (30 * scale), (int) (355 * scale * koefExtension)
				- koefExtText);
		playerHandMess[1].setLayoutParams(param2);
		playerHandMess[1].setTextSize(mainTextSize);

	}

	// Initialize all Buttons here. It will be simplyfied for code but its
	// easier to read.
	private void initAllButtons()
	{
		zero_bet_Butt = (ImageView) findViewById(R.id.zero_bet_butt);
		zero_bet_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				pushButtAnimation(zero_bet_Butt, R.drawable.empty_butt, R.drawable.empty_butt_push);
				bet = 0;
				showGameState();
			}
		});

		doub_bet_Butt = (ImageView) findViewById(R.id.doub_bet_butt);
		doub_bet_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				pushButtAnimation(doub_bet_Butt, R.drawable.doub_bet_butt, R.drawable.doub_bet_butt_push);
				// Passing the current bet doubles it, with the same top-up rules as any chip.
				checkBet(bet);
				showGameState();
			}
		});

		heyzap_Butt = (ImageView) findViewById(R.id.heyzap_butt);
		heyzap_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				HeyzapLib.checkin(BlackJackView.this);
			}
		});

	
		bet1_Butt = (ImageView) findViewById(R.id.bet1_butt);
		bet1_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				pushButtAnimation(bet1_Butt, R.drawable.bet1, R.drawable.bet1_push);
				checkBet(1);
				showGameState();
			}
		});

		bet5_Butt = (ImageView) findViewById(R.id.bet5_butt);
		bet5_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				pushButtAnimation(bet5_Butt, R.drawable.bet5, R.drawable.bet5_push);
				checkBet(5);
				showGameState();
			}
		});

		bet25_Butt = (ImageView) findViewById(R.id.bet25_butt);
		bet25_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				pushButtAnimation(bet25_Butt, R.drawable.bet25, R.drawable.bet25_push);
				checkBet(25);
				showGameState();
			}
		});

		bet100_Butt = (ImageView) findViewById(R.id.bet100_butt);
		bet100_Butt.setOnClickListener(new OnClickListener()
		{

			public void onClick(View v)
			{
				pushButtAnimation(bet100_Butt, R.drawable.bet100, R.drawable.bet100_push);
				checkBet(100);
				showGameState();
			}
		});

		deal_Butt = (ImageView) findViewById(R.id.deal_butt);
		deal_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				pushButtAnimation(deal_Butt, R.drawable.deal_butt, R.drawable.deal_butt_push);
				// With total under 1, auto-deposit sets total to bet plus one deposit; the ad
				// version without feedback only asks for a deposit. No round starts in either
				// case.
				if (total < 1)
				{
					if (isAdVersion() && !feedBackLeft)
					{
						writeToast(getText(R.string.toast_makedeposit).toString());
					}
					else
					{
						total = bet + depositAmount;
						preTotal = total;
						writeToast(getText(R.string.toast_autodeposit).toString());
						updateTotalView();
					}
				}
				else
				{
					if (bet <= 0)
					{
						writeToast(getText(R.string.toast_makebet).toString());
					}
					else
					{
						// A bet above total is cut to total in the ad version without feedback, or
						// covered by setting total to one deposit plus the bet.
						if (bet > total)
						{
							if (isAdVersion() && !feedBackLeft)
							{

								bet = (int) total;
							}
							else
							{
								total = depositAmount + bet;
								preTotal = total;
								writeToast(getText(R.string.toast_autodeposit).toString());
							}
						}
						isDealingNow = true;

						// The stake leaves total here; every payout later returns it together with
						// the winnings.
						total -= bet;
						// When a shuffle is due, the round starts only on shuffleAnimation's
						// second tick, which calls GS.setNewRound and DEAL itself.
						if (isShuffleTime)
						{
							isButtClicable = false;
							setAllButtons();
							GS.shuffle();
							if (sett_cheating.equals("CheatFull"))
							{
								shoe_Butt.setImageResource(R.drawable.shoe_butt);
								nextCard.setVisibility(View.INVISIBLE);
							}
							shuffling();
						}
						else
						{
							isDealingNow = true;

							GS.setNewRound(bet);
							GS.checkAction(DealingAction.DEAL);
							checkActionResult();
						}
					}
				}
			}
		});

		hit_Butt = (ImageView) findViewById(R.id.hit_butt);
		hit_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Buttons lock before the move so a second tap cannot act during the flip;
				// flipPlayAnimation or the end of the turn unlocks them.
				isButtClicable = false;
				setAllButtons();
				pushButtAnimation(hit_Butt, R.drawable.hit_butt, R.drawable.hit_butt_push);
				GS.checkAction(DealingAction.HIT);
				checkActionResult();
			}
		});

		stand_Butt = (ImageView) findViewById(R.id.stand_butt);
		stand_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				pushButtAnimation(stand_Butt, R.drawable.stand_butt, R.drawable.stand_butt_push);
				// A stand deals no card, so GS only records the action and checkActionResult goes
				// straight to checkEndPlayerTurn.
				GS.setAction(DealingAction.STAND);
				checkActionResult();
			}
		});

		split_Butt = (ImageView) findViewById(R.id.split_butt);
		split_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				isButtClicable = false;
				setAllButtons();
				pushButtAnimation(split_Butt, R.drawable.split_butt, R.drawable.split_butt_push);
				GS.checkAction(DealingAction.SPLIT);
				checkActionResult();
			}
		});

		double_Butt = (ImageView) findViewById(R.id.double_butt);
		double_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				isButtClicable = false;
				setAllButtons();
				pushButtAnimation(double_Butt, R.drawable.double_butt, R.drawable.double_butt_push);
				GS.checkAction(DealingAction.DOUBLE);
				myLog("CheckActionResult - Double Button");
				checkActionResult();
			}
		});

		surr_Butt = (ImageView) findViewById(R.id.surr_butt);
		surr_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				isButtClicable = false;
				setAllButtons();
				pushButtAnimation(surr_Butt, R.drawable.surr_butt, R.drawable.surr_butt_push);
				GS.setAction(DealingAction.SURRENDER);
				myLog("CheckActionResult - Surr Button");
				checkActionResult();
			}
		});

		hit_stand_Butt = (ImageView) findViewById(R.id.hit_stand_butt);
		// Gesture pad: a press released within 1000 ms counts as a stand when moved more than 20
		// raw pixels sideways, and as a hit when moved at most 20 pixels either way; a vertical
		// drag alone does nothing. ACTION_DOWN returns true so the view keeps getting the release.
		hit_stand_Butt.setOnTouchListener(new OnTouchListener()
		{
			float x, y, trackingX, trackingY;
			boolean trackingTouch = false;
			long trackingStart;

			public boolean onTouch(View v, MotionEvent ev)
			{
				boolean handled = false;
				if (trackingTouch && ev.getAction() == MotionEvent.ACTION_UP)
				{
					long end = ev.getEventTime();
					x = ev.getRawX();
					y = ev.getRawY();
					System.out.println(x + " - " +trackingX+", y -" + trackingY);
					if (end - trackingStart <= 1000) // Check if time pass not
														// to long
					{
						if (Math.abs(x - trackingX) > 20) // STAND
						{
							pushButtAnimation(stand_Butt, R.drawable.stand_butt, R.drawable.stand_butt_push);
							GS.setAction(DealingAction.STAND);
							myLog("CheckActionResult - Stand Butt");
							checkActionResult();
						}
						else if (!(Math.abs(y - trackingY) > 20)) // HIT ACTION
						{
							isButtClicable = false;
							setAllButtons();
							pushButtAnimation(hit_Butt, R.drawable.hit_butt, R.drawable.hit_butt_push);
						

							GS.checkAction(DealingAction.HIT);
							myLog("CheckActionResult - Hit Butt");
							checkActionResult();
							handled = true;
						}
					}
					trackingTouch = false;
				}
				else
				{
					if (!trackingTouch && ev.getAction() == MotionEvent.ACTION_DOWN)
					{
						trackingTouch = true;
						// Remember the time we started fling motion
						trackingStart = ev.getEventTime();
						trackingX = ev.getRawX();
						trackingY = ev.getRawY();
						handled = true;
					}
				}
				return handled;
			}
		});

		newRound_Butt = (ImageView) findViewById(R.id.newRound_butt);
		newRound_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The counter stops at -1, so it cannot go on falling round after round.
				if (countClicked >= 0)
				{
					countClicked--;
				}

				resetForNewRound();

				playSound(SOUND_CLEAR);
				showGameState();
			}
		});

		advice_Butt = (ImageView) findViewById(R.id.advice_butt);
		advice_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				pushButtAnimation(advice_Butt, R.drawable.advice_butt, R.drawable.advice_butt_push);
				// The explanation dialog comes first until the user turns it off; its buttons then
				// show the advice.
				if (firstAdvice)
				{
					showDialog(FIRST_ADVICE);
				}
				else
				{
					showAdvice();
				}
			}
		});

		insur_Butt = (ImageView) findViewById(R.id.insur_butt);
		insur_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				pushButtAnimation(insur_Butt, R.drawable.insur_butt, R.drawable.insur_butt_push);
				// Insurance costs half of hand 0's bet: 10 for a bet of 20.
				total -= GS.getPlayerHand()[0].getBet() * 0.5;
				updateTotalView();
				insurTextView.setText(String.valueOf(bet * 0.5));
				isInsurance = true;
				checkBJs();
			}
		});

		insurNo_Butt = (ImageView) findViewById(R.id.insurNo_butt);
		insurNo_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				pushButtAnimation(insurNo_Butt, R.drawable.noinsur_butt, R.drawable.noinsur_butt_push);
				checkBJs();
			}
		});

		even_Butt = (ImageView) findViewById(R.id.even_butt);
		even_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				pushButtAnimation(even_Butt, R.drawable.even_butt, R.drawable.even_butt_push);
				// Even money turns the hole card and returns twice the bet, a 1:1 win instead of
				// 3:2, with no dealer check.
				dealerShow2Card(false);
				playerHandMess[0].setText(getText(R.string.blackjack));
				total += GS.getPlayerHand()[0].getBet() * 2;
				playSound(SOUND_WIN);
				updateTotalView();
				isFinishRound = true;
				setAllButtons();
			}
		});

		count_Butt = (ImageView) findViewById(R.id.count_butt);
		count_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (firstCount)
				{
					showDialog(FIRST_COUNT);
				}
				else
				{
					showCount();
				}

			}
		});

		message_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Opening the messages clears the new-message flag, so setAllButtons hides the
				// button.
				Intent intent = new Intent(BlackJackView.this, CreateTabsActivity.class);
				startActivity(intent);
				isNewMessage = false;
				setAllButtons();
			}
		});

		shoe_Butt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The shoe tap shows the next card only in CheatButt mode; CheatFull shows it
				// without a tap.
				if (sett_cheating.equals("CheatButt"))
				{
					showNext();
				}
			}
		});
	}

	/**
	 * Shows or hides the count. The true count is the running count divided by (shoe size / 52 +
	 * 1), to one decimal: 130 cards and a running count of 6 give 6 / 3 = 2.0, shown in Full view
	 * under the system name as +6 / +2.0.
	 */
	private void showCountText(boolean isShow)
	{
		if (isShow)
		{
			count_Butt.setImageResource(R.drawable.count_view);
			count_Butt.setVisibility(View.VISIBLE);
			countText.setVisibility(View.VISIBLE);
			
			int cnt = GS.getShoe().getCount(countSystem);
			int div = (GS.getShoe().size() / 52) + 1;
			double trcnt = (double) cnt / div;
			
			DecimalFormat twoPlaces = new DecimalFormat("0.0");
			
			String strShow, strCount, strTrue, strSepar;
			
			if(sett_showCount.equals("CtBut"))
			{
				strShow="";
			}
			else
			{
				strShow = getText(R.string.count_text1).toString();
			}
			if(cnt <= 0)
			{
				strCount="" + cnt;
				strTrue = "" + twoPlaces.format(trcnt);
			}
			else 
			{
				strCount="+" + cnt;
				strTrue = "+" + twoPlaces.format(trcnt);
			}			
			// Two-digit counts drop the space after the slash.
			if(Math.abs(cnt) >= 10)
			{
				strSepar=" /";
			}
			else
			{
				strSepar=" / ";
			}
			
			if(sett_countView.equals("Full"))
			{
				countText.setVisibility(View.VISIBLE);
				strCount = strCount.concat(strSepar).concat(strTrue);
				strShow = strShow.concat(sett_countSystem).concat("\n").concat(strCount);
			}
			else if(sett_countView.equals("Both"))
			{
				strShow = strShow.concat(strCount).concat("\n").concat(strTrue);
			}
			else if(sett_countView.equals("True"))
			{
				strShow = getText(R.string.count_text2).toString().concat(strTrue);
			}
			else
			{
				strShow = getText(R.string.count_text3).toString().concat(strCount);
			}
			countText.setText(strShow);
		}
		else
		{
			countText.setVisibility(View.INVISIBLE);
			// In CtBut mode only the button's image goes back; in other modes the button hides
			// with the text.
			if (sett_showCount.equals("CtBut"))
			{
				count_Butt.setImageResource(R.drawable.count_butt);
			}
			else
			{
				count_Butt.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Shows the pressed image on the first 250 ms tick and restores the normal one on the second;
	 * a new press first cancels any earlier press animation.
	 */
	private void pushButtAnimation(final ImageView clicked, final int res_from, final int res_to)
	{
		pushCount = 0;
		if (pushTime != null)
		{
			pushTime.cancel();
		}
		pushTime = new Timer(true);
		pushTime.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				drawPushButton(clicked, res_from, res_to);
			}
		}, 0, 250);
	}

	private void drawPushButton(final ImageView clicked, final int res_from, final int res_to)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (pushCount == 0)
				{
					pushCount++;
					clicked.setImageResource(res_to);
				}
				else
				{
					// Stand and surrender keep the pressed image until setAllButtons sets theirs.
					if (res_from != R.drawable.stand_butt && res_from != R.drawable.surr_butt)
					{
						clicked.setImageResource(res_from);
					}
					pushTime.cancel();
				}
			}
		});
	}

	/**
	 * Shows the bet in the in-round position and starts the shuffle timer at 1600 ms per tick: the
	 * first tick shows the shuffle message, the second starts the deal.
	 */
	private void shuffling()
	{
		betViewUp.setText(bet == 0 ? " ".concat(getText(R.string.bet_up).toString()) : " ".concat(getText(R.string.bet_up).toString())
				.concat(getText(R.string.currency).toString()).concat(String.valueOf(bet)));
		betViewDown.setText("");

		shuffCount = 0;
		shuffTime = new Timer(true);
		shuffTime.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				shuffleAnimation();
			}
		}, 0, showPause * 4);
	}

	private void shuffleAnimation()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (shuffCount == 0)
				{
					shuffCount++;
					shoe_Butt.setImageResource(R.drawable.shoe_empty);
					advView.setVisibility(View.VISIBLE);
					advTextView.setText(getText(R.string.shuffle));
					playSound(SOUND_SHUFFLE);
				}
				else
				{
					shuffTime.cancel();
					advView.setVisibility(View.INVISIBLE);
					advTextView.setText("");
					// Buttons are released before the deal; DEAL in checkActionResult locks them
					// again until checkBJs.
					isButtClicable = true;
					GS.setNewRound(bet);
					GS.checkAction(DealingAction.DEAL);
					myLog("CheckActionResult - Shuff Animation");
					checkActionResult();
					cutCardView.setVisibility(View.INVISIBLE);
					// Cleared only after the deal has started.
					isShuffleTime = false;
				}
			}
		});

	}

	/**
	 * The count shows for one 750 ms tick; another press cancels the running timer and starts
	 * over.
	 */
	private void showCount()
	{
		showCount = 0;
		if (countTime != null)
		{
			countTime.cancel();
		}
		countTime = new Timer(true);
		countTime.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				showCountAnimation();
			}
		}, 0, 750);
	}

	private void showCountAnimation()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (showCount == 0)
				{
					showCount++;
					showCountText(true);
				}
				else
				{
					countTime.cancel();
					showCountText(false);
				}
			}
		});
	}

	/**
	 * The advice shows for one 1000 ms tick; another press starts over.
	 */
	private void showAdvice()
	{
		adviceCount = 0;
		if (adviceTime != null)
		{
			adviceTime.cancel();
		}
		adviceTime = new Timer(true);
		adviceTime.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				adviceAnimation();
			}
		}, 0, 1000);
	}

	private void adviceAnimation()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (adviceCount == 0)
				{
					adviceCount++;
					advView.setVisibility(View.VISIBLE);
					char h;
					String text = "";
					// Strategy.getAdvice returns D, H, P, R, S or Z, each mapped to an advice
					// string; any other letter leaves the text empty.
					if (GS.getDealerHand() != null && GS.getPlayerHand()[GS.getCurHand()] != null)
					{
						getStrategy();
						h = Strategy.getAdvice(GS.getDealerHand(), GS.getPlayerHand()[GS.getCurHand()], GS.getNumHand() == 1);
						switch (h)
						{
						case 'D':
							text = getText(R.string.advice_double).toString();
							break;
						case 'H':
							text = getText(R.string.advice_hit).toString();
							break;
						case 'P':
							text = getText(R.string.advice_split).toString();
							break;
						case 'R':
							text = getText(R.string.advice_surrender).toString();
							break;
						case 'S':
							text = getText(R.string.advice_stand).toString();
							break;
						case 'Z':
							text = getText(R.string.advice_error).toString();
							break;
						}
					}
					advTextView.setText(text);
				}
				else
				{
					adviceTime.cancel();
					advView.setVisibility(View.INVISIBLE);
					advTextView.setText("");
				}
			}
		});

	}

	/**
	 * Waits in 10 ms sleeps on the calling thread, here the UI thread, until the strategy thread
	 * sets doneReadingStrategyFile; an interrupt only cuts one sleep short. Callers use it as a
	 * wait before the static Strategy.getAdvice.
	 */
	private Strategy getStrategy()
	{
		while (!doneReadingStrategyFile)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}
		return strategy;
	}

	/**
	 * Shows the next card for one 500 ms tick.
	 */
	private void showNext()
	{
		nextCardCount = 0;
		if (nextCardTime != null)
		{
			nextCardTime.cancel();
		}
		nextCardTime = new Timer(true);
		nextCardTime.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				showNextCardAnimation();
			}
		}, 0, 500);
	}

	private void showNextCardAnimation()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (nextCardCount == 0)
				{
					nextCardCount++;
					showNextCard();
				}
				else
				{
					nextCardTime.cancel();
					nextCard.setVisibility(View.INVISIBLE);
					shoe_Butt.setImageResource(R.drawable.shoe_butt);
				}
			}
		});
	}

	/**
	 * Shows the card at position 0 of the shoe face up above the shoe; any failure is reported and
	 * leaves the views unchanged.
	 */
	private void showNextCard()
	{
		try
		{
			String s = GS.getShoe().get(0);
			int id = Deck.getDeckMapViewID().get(s);

			shoe_Butt.setImageResource(R.drawable.shoe_butt_open);
			nextCard.setImageResource(cardViewId[id]);
			nextCard.setVisibility(View.VISIBLE);
		}
		catch (Exception e)
		{
			ExceptionHandler.submitInternalErrorReport(e);
		}

	}

	/**
	 * Two-tick flip at showPause: tick 0 starts the flip animation as background, tick 1 draws and
	 * counts the card, sets the dealer label and, with isCheck, calls checkEndDealerTurn. Ticks
	 * stop once isGameTryToStop is set.
	 */
	private void flipDealerCard(final ImageView vievCard, final String card, final TextView tv, final Hand hand, final boolean isCheck)
	{
		flipDealCount = 0;
		flipDealTime = new Timer(true);
		flipDealTime.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				if(isGameTryToStop)
				{
					flipDealTime.cancel();
				}
				else
				{
					flipDealerAnimation(vievCard, card, tv, hand, isCheck);
				}
			}
		}, 0, showPause);

	}

	private void flipDealerAnimation(final ImageView flipped, final String card, final TextView tv, final Hand hand, final boolean isCheck)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(isGameTryToStop)
				{
					flipDealTime.cancel();
					if(flipAnimation !=null)
					{
					flipAnimation.stop();
					}
				}
				else if (flipDealCount == 0)
				{
					if(isGameTryToStop)
					{
						flipDealTime.cancel();
					}						
					else
					{
						flipDealCount++;
						flipped.setBackgroundResource(R.anim.flip_card);
						flipAnimation = (AnimationDrawable) flipped.getBackground();
						flipAnimation.start();
						playSound(SOUND_DEAL);
					}
					
				}
				else
				{
					flipDealTime.cancel();
					
					if(!isGameTryToStop)
					{
						drawAndCountCard(flipped, card);
						// The dealer's label shows the bust text, blackjack for 221, or the number
						// when sums are shown.
						int v = validateSum(hand.sum(), true);
						if (v == -1)
						{
							tv.setText(getText(R.string.bust_));
						}
						else
						{
							if (v == 221)
							{
								tv.setText(getText(R.string.blackjack));
							}
							else
							{
								if (sett_showSums)
								{
									tv.setText(String.valueOf(v));
								}
								else
								{
									tv.setText("");
								}
							}
						}
		
						if (isCheck)
						{
							checkEndDealerTurn();
						}
						// In CheatFull mode the new top of the shoe is shown after each dealer
						// card.
						if (sett_cheating.equals("CheatFull"))
						{
							showNextCard();
						}
						else
						{
							nextCard.setVisibility(View.INVISIBLE);
							shoe_Butt.setImageResource(R.drawable.shoe_butt);
						}
					}
				}
			}
		});

	}

	/**
	 * Same two-tick flip for a player card; isLast decides whether the turn ends after it
	 * (checkEndPlayerTurn) or the buttons unlock for the next move.
	 */
	private void flipPlayerCard(final ImageView vievCard, final String card, final TextView tv, final Hand hand, final boolean isLast)
	{
		flipPlayCount = 0;
		if (flipPlayTime != null)
		{
			flipPlayTime.cancel();
		}
		flipPlayTime = new Timer(true);
		flipPlayTime.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				flipPlayAnimation(vievCard, card, tv, hand, isLast);
			}
		}, 0, showPause);

	}

	private void flipPlayAnimation(final ImageView flipped, final String card, final TextView tv, final Hand hand, final boolean isLast)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (flipPlayCount == 0)
				{
					flipPlayCount++;
					flipped.setBackgroundResource(R.anim.flip_card);
					flipAnimation = (AnimationDrawable) flipped.getBackground();
					flipAnimation.start();
					playSound(SOUND_DEAL);
				}
				else
				{
					flipPlayTime.cancel();
					drawAndCountCard(flipped, card);
					// A bust is recorded as a dealer win right away; the checkWinner branches for
					// bust hands leave it out.
					int v = validateSum(hand.sum(), false);
					if (v == -1)
					{
						tv.setText(getText(R.string.bust_));
						playSound(SOUND_BUST);
						statistic.upate(DEALER,false);
					}
					else
					{
						if (v == 121)
						{
							if (GS.getNumHand() == 1)
							{
								tv.setText(getText(R.string.blackjack));
							}
							else
							{
								if (sett_showSums)
								{
									tv.setText(getText(R.string.s21));
								}
								else
								{
									tv.setText("");
								}
							}
						}
					}
					// This block sets the final label: 21 shows the s21 text, and any other value
					// shows showHandState, or with sums hidden only its blackjack or bust text.
					if (v == 21)
					{
						if (sett_showSums)
						{
							tv.setText(getText(R.string.s21));
						}
						else
						{
							tv.setText("");
						}
					}
					else
					{
						if (!sett_showSums)
						{
							String s = showHandState(hand);
							if (s.equals(getText(R.string.blackjack)) || s.equals(getText(R.string.bust)))
							{
								tv.setText(s);
							}
							else
							{
								tv.setText("");
							}
						}
						else
						{
							tv.setText(showHandState(hand));
						}
					}

					if (isLast)
					{

						checkEndPlayerTurn();
					}
					else
					{
						isButtClicable = true;
						setAllButtons();
					}
				}
			}
		});

	}

	/**
	 * Slides hand 0's first card from slot 6 down to slot 0, one slot per 100 ms tick, while hand
	 * 1's first card goes to slot 9: one setup tick, six moving ticks, then the end.
	 */
	private void showSplitAnimation()
	{
		spCou = 7;
		System.out.println("Splitted Hand=" + GS.getPlayerHand()[0]);
		splitedID_0 = GS.getPlayerHand()[0].getViewID(0);

		splitTime = new Timer(true);
		splitTime.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				splitAnimation();
			}
		}, 0, 100);
	}

	private void splitAnimation()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The first tick clears slots 7 and 8, where the pair lay, and draws the two cards
				// in their new places.
				if (spCou == 7)
				{
					playSound(SOUND_SPLIT);
					drawCard(playHandView[7], 0);
					playHandView[7].setBackgroundResource(R.drawable.clear_card);

					drawCard(playHandView[8], 0);
					playHandView[8].setBackgroundResource(R.drawable.clear_card);

					drawCard(playHandView[6], splitedID_0);
					drawCard(playHandView[9], GS.getPlayerHand()[1].getViewID(0));

					spCou--;
				}
				else if (spCou > 0 && spCou < 7)
				{
					drawCard(playHandView[spCou--], 0);
					drawCard(playHandView[spCou], splitedID_0);
				}
				else if (spCou == 0)
				{
					splitTime.cancel();
					// Unless either first card contains A, hand 0 gets its second card at once;
					// the counter drops from 2 to 1 so it lands in slot 1. Split aces each get one
					// card and go straight to the dealer.
					if (!GS.getPlayerHand()[0].get(0).contains("A") && !GS.getPlayerHand()[1].get(0).contains("A"))
					{
						playerHandMess[0].setText("");
						GS.checkAction(DealingAction.HIT);
						curentPlayerViewNumber--;
						myLog("CheckActionResult - Split Animation");
						checkActionResult();
					}
					else
					{
						showSplitAces();
					}
				}
			}
		});
	}

	/**
	 * Deals the second card of both hands at once, then flips them in slots 1 and 10 and hands
	 * over to the dealer, so split aces get no further moves.
	 */
	private void showSplitAces()
	{
		fAceCount = 0;
		fAceTime = new Timer(true);
		GS.getPlayerHand()[0].add(GS.getShoe().deal());
		GS.getPlayerHand()[1].add(GS.getShoe().deal());
		fAceTime.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				flipAceTimer(GS.getPlayerHand()[0].get(1), GS.getPlayerHand()[1].get(1));
			}
		}, 0, showPause);
	}

	private void flipAceTimer(final String... card)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (fAceCount == 0)
				{
					fAceCount++;
					playHandView[1].setBackgroundResource(R.anim.flip_card);
					flipAnimation = (AnimationDrawable) playHandView[1].getBackground();
					flipAnimation.start();
					playHandView[10].setBackgroundResource(R.anim.flip_card);
					flipAnimation = (AnimationDrawable) playHandView[10].getBackground();
					flipAnimation.start();
					playSound(SOUND_DEAL);
				}
				else
				{
					fAceTime.cancel();

					drawAndCountCard(playHandView[1], card[0]);
					drawAndCountCard(playHandView[10], card[1]);

					int hand1Sum, hand0Sum;
					// A split hand that reaches 121 shows as 21; hand 1's sum goes to
					// playerHandMess[0] and hand 0's to playerHandMess[1].
					if (validateSum(GS.getPlayerHand()[1].sum(), false) == 121)
					{
						hand1Sum = 21;
					}
					else
					{
						hand1Sum = validateSum(GS.getPlayerHand()[1].sum(), false);
					}
					if (sett_showSums)
					{
						playerHandMess[0].setText(String.valueOf(hand1Sum));
					}
					else
					{
						playerHandMess[0].setText("");
					}

					if (validateSum(GS.getPlayerHand()[0].sum(), false) == 121)
					{
						hand0Sum = 21;
					}
					else
					{
						hand0Sum = validateSum(GS.getPlayerHand()[0].sum(), false);
					}
					if (sett_showSums)
					{
						playerHandMess[1].setText(String.valueOf(hand0Sum));
					}
					else
					{
						playerHandMess[1].setText("");
					}
					dealerTurn();
				}
			}
		});
	}

	/**
	 * Opening flip: the first tick animates player slots 7 and 8 and dealer slot 0 together; the
	 * second draws and counts the three cards and puts image 56 in dealer slot 1.
	 */
	private void showDealindFirst()
	{
		flipCount = 0;
		flipTime = new Timer(true);
		flipTime.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				flipDeal(GS.getPlayerHand()[0].get(0), GS.getPlayerHand()[0].get(1), GS.getDealerHand().get(0));
			}
		}, 0, showPause);
	}

	private void flipDeal(final String... card)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (flipCount == 0)
				{
					flipCount++;
					// Flip player's first two cards.
					playHandView[7].setBackgroundResource(R.anim.flip_card);
					flipAnimation = (AnimationDrawable) playHandView[7].getBackground();
					flipAnimation.start();

					playHandView[8].setBackgroundResource(R.anim.flip_card);
					flipAnimation = (AnimationDrawable) playHandView[8].getBackground();
					flipAnimation.start();

					// Flip dealer's first card
					dealHandView[0].setBackgroundResource(R.anim.flip_card);
					flipAnimation = (AnimationDrawable) dealHandView[0].getBackground();
					flipAnimation.start();
					playSound(SOUND_DEAL);
				}
				else
				{
					flipTime.cancel();
					drawAndCountCard(playHandView[7], card[0]);
					drawAndCountCard(playHandView[8], card[1]);

					drawAndCountCard(dealHandView[0], card[2]);

					drawCard(dealHandView[1], 56);

					// A dealer card containing A with insurance enabled offers even money to a
					// player blackjack and insurance otherwise; every other case goes to checkBJs
					// at once.
					if (GS.getDealerHand().get(0).contains("A") && sett_insurance)
					{
						if (validateSum(GS.getPlayerHand()[0].sum(), false) == 121)
						{
							settInsurButt(true);
						}
						else
						{
							settInsurButt(false);
						}
					}
					else
					{
						checkBJs();
					}
				}

			}
		});
	}

	/**
	 * Waits one tick of ms, then moves to hand 1 like the stand path does: makes it current, deals
	 * its second card into slot 10 and shows it through showPlayerHand.
	 */
	private void splitPause(final long ms)
	{
		pauseCount = 0;
		pauseTime = new Timer(true);
		pauseTime.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				pauseTimeGet();
			}
		}, 0, ms);
	}

	private void pauseTimeGet()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (pauseCount == 0)
				{
					pauseCount++;
				}
				else
				{
					pauseTime.cancel();

					GS.setCurHand(1);
					GS.checkAction(DealingAction.HIT);
					curentPlayerViewNumber = 10;
					showPlayerHand(false);
					setAllButtons();
				}
			}
		});

	}

	/**
	 * Builds the options menu; the messages item appears only while MessageDataSetter reports a
	 * non-empty store.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		menu.clear();
		MenuItem mItem;

		mItem = menu.add(Menu.NONE, MENU_INFO, Menu.NONE, getText(R.string.menu_info));
		mItem.setIcon(android.R.drawable.ic_menu_info_details);
		mItem = menu.add(Menu.NONE, MENU_HELP, Menu.NONE, getText(R.string.menu_help));
		mItem.setIcon(android.R.drawable.ic_menu_help);
		mItem = menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, getText(R.string.menu_sett));
		mItem.setIcon(android.R.drawable.ic_menu_preferences);
		mItem = menu.add(Menu.NONE, MENU_DEPOSIT, Menu.NONE, getText(R.string.menu_deposit));
		mItem.setIcon(R.drawable.ic_menu_dollar_plus);
		mItem = menu.add(1, MENU_TABLES, Menu.NONE, getText(R.string.menu_strat));
		mItem.setIcon(android.R.drawable.ic_menu_view);
		
		mItem = menu.add(1, MENU_COUNT, Menu.NONE, getText(R.string.menu_count));
		mItem.setIcon(android.R.drawable.ic_menu_sort_by_size);
		mItem = menu.add(1, MENU_STATISTIC, Menu.NONE, getText(R.string.menu_stat));
		mItem.setIcon(android.R.drawable.ic_menu_agenda);

		if (!MessageDataSetter.isDBEmpty)
		{
			mItem = menu.add(1, MENU_MESSAGES, Menu.NONE, getText(R.string.menu_mess));
			mItem.setIcon(android.R.drawable.ic_menu_recent_history);
		}
		mItem = menu.add(1, MENU_QUIT, Menu.NONE, getText(R.string.menu_quit));
		mItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	/**
	 * Rebuilt before each showing, so the messages item follows the latest sync.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();

		MenuItem mItem;

		mItem = menu.add(Menu.NONE, MENU_INFO, Menu.NONE, getText(R.string.menu_info));
		mItem.setIcon(android.R.drawable.ic_menu_info_details);
		mItem = menu.add(Menu.NONE, MENU_HELP, Menu.NONE, getText(R.string.menu_help));
		mItem.setIcon(android.R.drawable.ic_menu_help);
		mItem = menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, getText(R.string.menu_sett));
		mItem.setIcon(android.R.drawable.ic_menu_preferences);
		mItem = menu.add(Menu.NONE, MENU_DEPOSIT, Menu.NONE, getText(R.string.menu_deposit));
		mItem.setIcon(R.drawable.ic_menu_dollar_plus);
		mItem = menu.add(1, MENU_TABLES, Menu.NONE, getText(R.string.menu_strat));
		mItem.setIcon(android.R.drawable.ic_menu_view);
		
		mItem = menu.add(1, MENU_COUNT, Menu.NONE, getText(R.string.menu_count));
		mItem.setIcon(android.R.drawable.ic_menu_sort_by_size);
		mItem = menu.add(1, MENU_STATISTIC, Menu.NONE, getText(R.string.menu_stat));
		mItem.setIcon(android.R.drawable.ic_menu_agenda);

		if (!MessageDataSetter.isDBEmpty)
		{
			mItem = menu.add(1, MENU_MESSAGES, Menu.NONE, getText(R.string.menu_mess));
			mItem.setIcon(android.R.drawable.ic_menu_recent_history);
		}
		mItem = menu.add(1, MENU_QUIT, Menu.NONE, getText(R.string.menu_quit));
		mItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent;
		switch (item.getItemId())
		{
		case MENU_SETTINGS:
			
			// Settings open only between rounds; onStart then rereads the rules and rebuilds the
			// strategy file name and table when the activity shows again.
			if (isDealingNow && !isFinishRound)
			{
				writeToast(getText(R.string.toast_between).toString());
			}
			else
			{	
				 
				// Open Settings
				intent = new Intent(BlackJackView.this, Settings.class);
				startActivityForResult(intent, 0);
			}
			handled = true;

			break;

		case MENU_TABLES:
			// The strategy table goes to TableView as a string extra, as does the count table
			// below.
			String str = Strategy.createStrategyTableView(this);

			intent = new Intent();
			intent.putExtra("com.valterix.bj.tablestring", str);
			intent.setClass(this, TableView.class);
			startActivity(intent);
			handled = true;

			break;
		case MENU_HELP:
			showDialog(MENU_HELP);
			handled = true;

			break;
		case MENU_INFO:
			showDialog(MENU_INFO);
			handled = true;

			break;
		case MENU_DEPOSIT:
			// In the ad version the first deposit goes through the feedback dialog, whose three
			// buttons each add a deposit; after that every deposit adds depositAmount and moves
			// preTotal with it.
			if (isAdVersion() && firstFeedback)
			{
				showDialog(DIALOG_FEEDBACK);
			}
			else
			{
				total += depositAmount;
				preTotal = total;
				updateTotalView();
				setAllButtons();
			}
			handled = true;

			break;
		case MENU_MESSAGES:
			intent = new Intent();
			intent.setClass(this, CreateTabsActivity.class);
			startActivity(intent);
			isNewMessage = false;
			handled = true;

			break;
		case MENU_QUIT:
			finish();
			handled = true;

			break;
		case MENU_COUNT:
			String s = GS.getShoe().createCountTableView(this, countSystem);
			intent = new Intent();
			intent.putExtra("com.valterix.bj.tablestring", s);
			intent.setClass(BlackJackView.this, TableView.class);
			startActivity(intent);
			handled = true;

			break;

		case MENU_STATISTIC:
			// removeDialog discards the cached dialog so onCreateDialog builds it again with the
			// current statistics; the case then falls into default, which only breaks.
			removeDialog(MENU_STATISTIC);
			showDialog(MENU_STATISTIC);
			handled = true;

		default:
			break;
		}
		return handled;
	}

	/**
	 * Builds each dialog on its first showDialog; the activity keeps it until removeDialog. All
	 * text scales with mainTextSize.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		TextView tv;
		ScrollView sv;
		switch (id)
		{
		case MENU_HELP:
			tv = new TextView(this);
			tv.setText(R.string.help_message);
			tv.setTextSize(mainTextSize + 1);

			sv = new ScrollView(this);
			sv.addView(tv);
			sv.setPadding(15, 5, 5, 5);

			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_help).setTitle(getText(R.string.app_name)).setView(sv)
					.setPositiveButton(getText(R.string.dialog_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{

						}

					}).create();
			break;

		case MENU_INFO:
			tv = new TextView(this);
			tv.setText(R.string.welcome_instructions);
			tv.setTextSize(mainTextSize + 1);
			Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES); // turns web addresses and e-mails into links
			sv = new ScrollView(this);
			sv.addView(tv);
			sv.setPadding(15, 5, 5, 5);

			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_info_details).setTitle(getText(R.string.dialog_info))
					.setView(sv).setPositiveButton(getText(R.string.dialog_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{

						}
					}).create();
			break;
		case DIALOG_WELCOME:
			SpannableStringBuilder ssb = new SpannableStringBuilder(getText(R.string.please_read));
			ssb.append(getText(R.string.welcome_instructions));

			tv = new TextView(this);
			tv.setText(ssb);
			tv.setTextSize(mainTextSize + 1);
			Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES); // turns web addresses and e-mails into links
			sv = new ScrollView(this);
			sv.addView(tv);
			sv.setPadding(15, 5, 5, 5);

			dialog = new AlertDialog.Builder(this).setTitle(getText(R.string.dialog_welcome)).setIcon(android.R.drawable.ic_menu_info_details)
					.setView(sv).setPositiveButton(getText(R.string.dialog_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Removing the dialog lets the next showDialog build it fresh.
							removeDialog(DIALOG_WELCOME);
						}
					}).setNegativeButton(getText(R.string.dialog_dont_show), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							removeDialog(DIALOG_WELCOME);
							// Only the flag in memory changes; onPause stores it.
							showNoMoreWelcom = true;
						}
					}).create();
			break;
		case MENU_STATISTIC:
			tv = new TextView(this);
			tv.setText(statistic.toString(this));
			tv.setTextSize(mainTextSize + 1);

			sv = new ScrollView(this);
			sv.addView(tv);
			sv.setPadding(15, 5, 5, 5);

			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_agenda).setTitle(getText(R.string.menu_stat)).setView(sv)
					.setPositiveButton(getText(R.string.dialog_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							removeDialog(MENU_STATISTIC);
						}

					}).setNegativeButton(getText(R.string.dialog_stat_clear), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// A fresh Statistic replaces the record; onPause stores it.
							statistic = new Statistic();
							removeDialog(MENU_STATISTIC);
						}
					}).create();
			break;
		case FIRST_COUNT:
			tv = new TextView(this);
			tv.setText(R.string.first_count);
			tv.setTextSize(mainTextSize + 1);
			Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES); // turns web addresses and e-mails into links
			sv = new ScrollView(this);
			sv.addView(tv);
			sv.setPadding(15, 5, 5, 5);

			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_info_details).setTitle(getText(R.string.dialog_count_butt))
					.setView(sv).setPositiveButton(getText(R.string.dialog_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							showCount();
						}
					}).setNegativeButton(getText(R.string.dialog_dont_show), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Both buttons show the count; this one also stops the explanation
							// from coming back.
							firstCount = false;
							showCount();
						}
					}).create();
			break;
		case FIRST_ADVICE:
			tv = new TextView(this);
			tv.setText(R.string.first_advice);
			tv.setTextSize(mainTextSize + 1);
			Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES); // turns web addresses and e-mails into links
			sv = new ScrollView(this);
			sv.addView(tv);
			sv.setPadding(15, 5, 5, 5);

			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_info_details).setTitle(getText(R.string.dialog_advice_butt))
					.setView(sv).setPositiveButton(getText(R.string.dialog_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							showAdvice();
						}
					}).setNegativeButton(getText(R.string.dialog_dont_show), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							firstAdvice = false;
							showAdvice();
						}
					}).create();
			break;
		case EXCEPTION:
			tv = new TextView(this);
			tv.setText(R.string.exception_message);
			tv.setTextSize(mainTextSize + 1);

			sv = new ScrollView(this);
			sv.addView(tv);
			sv.setPadding(15, 5, 5, 5);

			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_help).setTitle(getText(R.string.dialog_exception)).setView(sv)
					.setPositiveButton(getText(R.string.dialog_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// The exception carries errorMessage as its message.
							throw new BlackJackCustomException(errorMessage);
						}

					}).create();
			break;
		case DIALOG_FEEDBACK:
			tv = new TextView(this);
			tv.setText(R.string.first_feedback);
			tv.setTextSize(mainTextSize + 1);

			sv = new ScrollView(this);
			sv.addView(tv);
			sv.setPadding(15, 5, 5, 5);

			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_menu_dollar_plus).setTitle(getText(R.string.dialog_feedback)).setView(sv)
					.setPositiveButton(getText(R.string.dialog_not_rigth_now), new DialogInterface.OnClickListener()
					{
						// This button adds a deposit but leaves firstFeedback set, so the dialog
						// comes back on the next deposit.
						public void onClick(DialogInterface dialog, int whichButton)
						{
							total += depositAmount;
							preTotal = total;
							updateTotalView();
						}

					}).setNeutralButton(getText(R.string.dialog_feed), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Tries each store address in order until an activity starts; if none
							// does, the last ActivityNotFoundException is reported and a toast
							// shows.
							String[] uris = { "market://details?id=com.valterix.android.blackjack.view", "market://search?q=pname:com.valterix.android.blackjack.view", };
							boolean done = false;
							ActivityNotFoundException ae = null;

							for (int i = 0; !done && i < uris.length; i++)
							{
								Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uris[i]));
								try
								{
									startActivity(viewIntent);
									done = true;
								}
								catch (ActivityNotFoundException e)
								{
									ae = e;
								}
							}

							if (!done)
							{
								ExceptionHandler.submitInternalErrorReport(ae);
								Toast.makeText(BlackJackView.this, getString(R.string.unable_to_launch_market), Toast.LENGTH_LONG).show();
							}
							// The flags are committed at once rather than in onPause, and the
							// deposit stays at 5000 from now on, since onStart then skips the 500
							// setting.
							feedBackLeft = true;

							firstFeedback = false;
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BlackJackView.this);
							SharedPreferences.Editor prefEditor = settings.edit();

							prefEditor.putBoolean("feedBackLeft", feedBackLeft);
							prefEditor.putBoolean("firstFeedback", firstFeedback);
							prefEditor.commit();
							myLog("feedBackLeft=" + feedBackLeft + " " + "firstFeedback=" + firstFeedback);
							depositAmount = 5000;

							total += depositAmount;
							preTotal = total;
							updateTotalView();
						}
					}).setNegativeButton(getText(R.string.dialog_dont_show), new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which)
						{
							// Stops the dialog for good but keeps the smaller deposit amount.
							firstFeedback = false;
							total += depositAmount;
							preTotal = total;
							updateTotalView();
						}
					}).create();
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Null or empty text shows nothing; text over 20 characters stays for LENGTH_LONG.
	 */
	public void writeToast(String text)
	{
		if (text != null && !text.equals(""))
		{
			Toast.makeText(this, text, (text.length() > 20) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Wake locks count their holds by default, so release is repeated until none is left.
	 */
	void releaseWakeLock()
	{
		while (wakeLock.isHeld())
		{
			wakeLock.release();
		}
	}

	/**
	 * Acquires only when the lock is not held, so this adds at most one hold.
	 */
	void obtainWakeLock()
	{
		if (!wakeLock.isHeld())
		{
			wakeLock.acquire();
		}
	}

	// Shows the logo instead of the ad and retries loading the ad later.
	private void doLogoInsteadOfWebView()
	{
		if (logoView == null)
		{
			logoView = (ImageView) findViewById(R.id.ad_gen);
		}
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (adView != null)
					adView.setVisibility(View.INVISIBLE);
				logoView.setVisibility(View.VISIBLE);

			}
		});
		// The ad is tried again after AD_RELOAD_DELAY (90 s) on a daemon thread, which does not
		// keep the process alive. Only the latest retry goes on, and none after onDestroy.
		if (isAdVersion())
		{
			adRetry = new Thread()
			{
				public void run()
				{
					final Thread self = this;
					try
					{
						Thread.sleep(AD_RELOAD_DELAY);
					}
					catch (InterruptedException e)
					{
					}
					BlackJackView.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (adRetry == self)
								doWebView();

						}
					});
				}
			};
			adRetry.setDaemon(true);
			adRetry.start();
		}
	}

	/**
	 * True when the active network, Wi-Fi or mobile reports connected; no ConnectivityManager
	 * counts as offline.
	 */
	private boolean checkConnectivity()
	{

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnected;
		if (connMgr == null)
		{
			isConnected = false;
		}
		else
		{
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo active = connMgr.getActiveNetworkInfo();

			isConnected = ((active != null) && active.isConnected()) || ((wifi != null) && wifi.isConnected()) || ((mobile != null) && mobile.isConnected());
		}
		return isConnected;
	}

	/**
	 * Called from a background thread in onStart and from the ad retry. Online in the ad version
	 * it loads ads, otherwise it shows the logo and schedules another try.
	 */
	private void doWebView()
	{
		if (isAdVersion() && checkConnectivity())
		{
			loadWebView();
		}
		else
		{
			doLogoInsteadOfWebView();
		}

	}

	/**
	 * showAds touches the ad view, so it is posted to the UI thread.
	 */
	private void loadWebView()
	{

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				adView.showAds();

			}
		});
	}

	public void myLog(String s)
	{
		if (DEBUG)
		{
			Log.i(TAG, s);
		}
	}

	/**
	 * Runs every second on the timer thread scheduled in onResume. When total has grown past five
	 * times preTotal plus bet (preTotal 100 and bet 10 give more than 550), it stops the timer,
	 * builds a state dump in errorMessage and shows the EXCEPTION dialog on the UI thread. Any
	 * other change just becomes the new preTotal, and a preTotal of 0 skips the test.
	 */
	public void checkOwerTotal() throws BlackJackCustomException
	{
		// The dump is taken from a copy, so the state reported is the one at this check.
		final GameState tmpGS = new GameState(GS);
		if (preTotal != total)
		{
			if (preTotal != 0 && total > ((preTotal + bet) * 5)) // If Total rises on 5 times from last by one round
			{
				String s1 = ("\n<br/>Pretotal=" + preTotal + " / Total=" + total+ "<br/>\n");
				String s2 = ("Action=" + tmpGS.getAction());
				String s3 = ("Bet=" + tmpGS.getBet());
				String s4 = ("Shoe=" + tmpGS.getShoe());
				String s5 = ("Shoe lenght=" + tmpGS.getShoe().size());
				String s6 = ("Dealer Hand=" + tmpGS.getDealerHand());
				String s7 = ("Player Number hands=" + tmpGS.getNumHand());
				String s8 = ("Hand 1=" + tmpGS.getPlayerHand()[0]);
				String s9 = ("Hand 2=" + tmpGS.getPlayerHand()[1]);
				String s0 = ("Current hand=" + tmpGS.getCurHand()+"1");
				
				preTotal = total;
				// Cancelling keeps the dialog to a single showing; onResume starts a new timer.
				checkOverTotalTimer.cancel();
				
				errorMessage = "\n<br/> OWER_TOTAL_EXCEPTION<br/>\n" + s1 + s2 + "<br/>\n" + s3 + "<br/>\n" + s4 + "<br/>\n" + s5 + "<br/>\n"+ s6 + "<br/>\n" + s7 + "<br/>\n" + s8 + "<br/>\n" + s9 + "<br/>\n" + s0 + "<br/>\n";
				
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						showDialog(EXCEPTION);
					}
				});
				
			}
			else
			{
				preTotal = total;				
			}
		}
	}

	public void setFullscreen()
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	 
	/**
	 * Variant switches, protected so a subclass can change them: here ads are on, the banner
	 * variant is off, and the application id 10 goes to MessageDataSetter.
	 */
	protected boolean isAdVersion() 
	{
		return true;
	}
	
	protected boolean isMobirooVersion()
	{
		return false;
	}

	public int getApplicatinID()
	{
		return 10;
	}

	@Override
	public void onStartFetchAd()
	{
	}

	@Override
	public void onFinishFetchAd()
	{
		
		// Shows the ad and hides the logo once a fetch completes; without ads the logo stays.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(isAdVersion())
				{
					if(adView !=null)
						adView.setVisibility(View.VISIBLE);
					if(logoView !=null)
						logoView.setVisibility(View.INVISIBLE);
				}
				else
				{
					if(logoView !=null)
						logoView.setVisibility(View.VISIBLE);				
					if(adView !=null)
						adView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	public void onError()
	{
	}

	@Override
	public void onAdFetchFailure()
	{
		// A failed fetch shows the logo and schedules a retry after AD_RELOAD_DELAY.
		doLogoInsteadOfWebView();		
	}

	@Override
	public void onClickAd()
	{
	}  
	


}
