/*
 * Runs the splash screen by drawing its window into a bitmap frame by frame. It checks that the
 * splash starts nothing while it animates untouched. A touch makes the splash launch the table
 * exactly once. That launch intent is then used to build the table, whose welcome dialog is
 * dismissed with its negative button, which stores the "don't show again" preference.
 */
package com.valterix.android.blackjack.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher's splash, skipped by a touch, opens the table with its welcome dialog. */
public class StartTest extends TableTest
{
	@Test
	public void splashTouchOpensTableWithWelcome() throws Exception
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		View root = splash.getWindow().getDecorView();
		// Drawing the decor view into an offscreen bitmap is what advances the splash from frame
		// to frame in this test.
		Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 10; i++)
			root.draw(new Canvas(frame));
		assertNull("still animating", shadowOf(splash).getNextStartedActivity());

		View splashView = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		splashView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Intent game = null;
		int frames = 0;
		// The touch is given at most 30 frames to lead to a started activity.
		while (game == null && frames++ < 30)
		{
			root.draw(new Canvas(frame));
			game = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull("a touch skips to the table", game);
		assertEquals(BlackJackView.class.getName(), game.getComponent().getClassName());
		// Five more frames must not launch the table a second time.
		for (int i = 0; i < 5; i++)
			root.draw(new Canvas(frame));
		assertNull("the table is opened once", shadowOf(splash).getNextStartedActivity());

		startServer();
		// The table is built from the intent the splash produced, not from a new one.
		controller = Robolectric.buildActivity(BlackJackView.class, game).setup();
		table = controller.get();
		settle(300);
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(welcome.isShowing());
		assertEquals(table.getText(R.string.dialog_welcome), shadowOf(welcome).getTitle());
		welcome.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle(50);
		controller.pause();
		// The preference is read after pause(), once the table has had the chance to store it.
		assertTrue("don't show again is kept", PreferenceManager.getDefaultSharedPreferences(table).getBoolean("showNoMoreWelcom", false));
	}
}
