package com.valterix.android.blackjack.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.valterix.android.blackjack.model.GameState;
import com.valterix.stubs.MessageServer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the table's tests: starts BlackJackView as the app does, with its own preferences and
 * the message server stand-in, and plays it in real time while the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TableTest
{
	static MessageServer server;

	protected ActivityController<BlackJackView> controller;
	protected BlackJackView table;

	static synchronized void startServer()
	{
		if (System.getProperty("ars.listener.url") != null)
			return;
		try
		{
			server = MessageServer.start(0, "stubs/messages.xml");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		System.setProperty("ars.listener.url", server.url());
	}

	/** Preferences as key, value pairs; the welcome dialog is off unless given. */
	protected BlackJackView start(Object... prefs)
	{
		startServer();
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		e.putBoolean("showNoMoreWelcom", true);
		for (int i = 0; i < prefs.length; i += 2)
		{
			Object v = prefs[i + 1];
			if (v instanceof Boolean)
				e.putBoolean((String) prefs[i], (Boolean) v);
			else if (v instanceof Integer)
				e.putInt((String) prefs[i], (Integer) v);
			else
				e.putString((String) prefs[i], (String) v);
		}
		e.commit();
		controller = Robolectric.buildActivity(BlackJackView.class).setup();
		table = controller.get();
		settle(300);
		return table;
	}

	@After
	public void stopTable()
	{
		if (controller != null && !table.isFinishing())
			controller.pause().stop().destroy();
		// the game's timers (static, shared with the next table) stop on their next tick after the pause
		settle(1100);
	}

	/** Leaves the table as a user leaves the app (pause, stop, destroy); start() opens a new one. */
	protected void leave()
	{
		controller.pause().stop().destroy();
		controller = null;
	}

	/** Lets real time pass while running what the game's timers post to the main thread. */
	protected static void settle(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
		while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void click(int id)
	{
		click(table.findViewById(id));
	}

	protected void click(View v)
	{
		v.performClick();
		settle(100);
	}

	protected static GameState gameState() throws Exception
	{
		Field f = BlackJackView.class.getDeclaredField("GS");
		f.setAccessible(true);
		return (GameState) f.get(null);
	}

	/** The next cards out of the shoe, in order (player, player, dealer, dealer, then hits); no shuffle first. */
	protected void stack(String... cards) throws Exception
	{
		BlackJackView.isShuffleTime = false;
		gameState().getShoe().addAll(0, Arrays.asList(cards));
	}

	/** Bets 5, deals 2 + 4 against 7 with an ace in the hole (dealer 18) and stands. */
	protected void playRound() throws Exception
	{
		click(R.id.bet5_butt);
		stack("h2", "s4", "d7", "cA");
		click(R.id.deal_butt);
		settle(900);
		click(R.id.stand_butt);
		settle(1300);
	}

	/** Presses a button of the dialog on show; returns that dialog. */
	protected static AlertDialog press(int button)
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(button).performClick();
		settle(100);
		return d;
	}

	/** Picks a menu entry (BlackJackView's MENU_* id) that opens a TableView; returns the HTML it shows. */
	protected String page(int menuId)
	{
		shadowOf(table).clickMenuItem(menuId);
		Intent i = shadowOf(table).getNextStartedActivity();
		assertEquals(TableView.class.getName(), i.getComponent().getClassName());
		TableView page = Robolectric.buildActivity(TableView.class, i).setup().get();
		return shadowOf(page.webview).getLastLoadData().data;
	}

	/** The drawable id an ImageView shows. */
	protected int image(int id)
	{
		return shadowOf(((ImageView) table.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	protected boolean shown(int id)
	{
		return table.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
