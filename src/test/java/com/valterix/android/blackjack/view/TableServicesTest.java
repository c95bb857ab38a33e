/*
 * Robolectric tests of the table's services, built on TableTest: each test calls start() with
 * preferences, drives the activity with clicks and real-time settle() calls, and checks the ad
 * banner, toasts, dialogs, report files, sound plays and the wake lock. The banner, sound pool and
 * wake lock live in static fields (AdView.density, MediaController.soundPool,
 * BlackJackView.wakeLock), so they outlast one table and two of them are reached by reflection. A
 * test that changes density resets it in a finally block, so later tests read it again.
 */
package com.valterix.android.blackjack.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valterix.ads.AdView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/** The ad banner, the Heyzap check-in, error reports, sounds and keeping awake. */
public class TableServicesTest extends TableTest
{
	/**
	 * The ad view is taken as the first child of adViewParent; if the layout puts another view
	 * first, the cast throws ClassCastException.
	 */
	private AdView banner()
	{
		return (AdView) ((ViewGroup) table.findViewById(R.id.adViewParent)).getChildAt(0);
	}

	@Test
	public void adBannerAndCheckin()
	{
		start();
		AdView ad = banner();
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertFalse(shown(R.id.ad_gen));
		assertTrue(((TextView) ad.getCurrentView()).getText().toString().endsWith(" ad"));

		click(R.id.heyzap_butt);
		assertEquals("Checked in", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bannerSizeIsInPixelsAndFailingNetworksFallBackToTheAdPageOverHttps() throws Exception
	{
		Field density = AdView.class.getDeclaredField("density");
		density.setAccessible(true);
		// -1 makes AdView read the display density again instead of keeping the value from an
		// earlier test.
		density.set(null, -1f); // read again, as a new process does
		RuntimeEnvironment.setQualifiers("+hdpi");
		try
		{
			start();
			AdView ad = banner();
			// At hdpi (density 1.5), 300 x 48 dp becomes 450 x 72 px, as the next two asserts
			// check.
			assertTrue(ad.setAvailableSize(300, 48));
			assertEquals(450, ad.getCurrentView().getLayoutParams().width);
			assertEquals(72, ad.getCurrentView().getLayoutParams().height);

			controller.windowFocusChanged(true);
			// Each network's failure callback is called in turn with null arguments; after all
			// three have failed, the banner's last child is expected to be a WebView.
			ad.new MyAdmovAdViewListener().onFailedToReceiveAd(null, null);
			ad.new MyMillennialAdViewListener().MMAdFailed(null);
			ad.new MyMobclixAdViewListener().onFailedLoad(null, 0);
			WebView page = (WebView) ad.getChildAt(ad.getChildCount() - 1);
			assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://"));
		}
		finally
		{
			// Resets density again so a later test with other qualifiers does not inherit the hdpi
			// value.
			density.set(null, -1f);
		}
	}

	@Test
	public void logoWithoutConnection()
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be restored further down.
		NetworkInfo connected = cm.getActiveNetworkInfo();
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		assertTrue(shown(R.id.ad_gen));
		// INVISIBLE rather than GONE, so the banner keeps its space in the layout while the logo
		// shows.
		assertEquals(View.INVISIBLE, banner().getVisibility());

		// back online: when the banner next rotates, its listener (the table) shows it again
		shadowOf(cm).setActiveNetworkInfo(connected);
		// Moves the main looper's clock 91 s ahead, so delayed messages posted within that span,
		// such as the banner's next rotation, run now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
		controller.pause().resume();
		assertFalse(shown(R.id.ad_gen));
		assertEquals(View.VISIBLE, banner().getVisibility());
	}

	private static long timerThreads()
	{
		// java.util.Timer names its threads "Timer-" followed by a serial number, so this counts
		// the live timers.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	private String reports() throws Exception
	{
		// Joins every error-* file in the files dir, in listFiles order, decoded with the default
		// charset.
		StringBuilder all = new StringBuilder();
		for (File f : table.getFilesDir().listFiles())
			if (f.getName().startsWith("error-"))
				all.append(new String(Files.readAllBytes(f.toPath())));
		return all.toString();
	}

	@Test
	public void errorReports() throws Exception
	{
		start();
		// the balance is checked on one timer, however often the table is paused and resumed
		long timers = timerThreads();
		controller.pause().resume();
		controller.pause().resume();
		// Gives any timer started or cancelled by the two pause/resume cycles time to take effect
		// before counting again.
		settle(100);
		assertEquals(timers, timerThreads());
		// feedback without a market app: an internal report
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		table.onOptionsItemSelected(new RoboMenuItem(1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle(50);
		assertEquals(table.getString(R.string.unable_to_launch_market), ShadowToast.getTextOfLatestToast());
		assertTrue(reports().contains("ActivityNotFoundException"));

		// Raises the balance far above its start value (a preTotal of 100 becomes 600); within the
		// 1.1 s settle the balance timer sees it and shows the exception dialog.
		table.total = table.preTotal * 6;
		settle(1100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(table.getText(R.string.dialog_exception), shadowOf(dialog).getTitle());
		RuntimeException thrown = null;
		try
		{
			// The positive button throws BlackJackCustomException out of performClick or the
			// settle that runs posted work; it is caught so the test can hand it on.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle(50);
		}
		catch (RuntimeException e)
		{
			thrown = e;
		}
		assertTrue(thrown instanceof BlackJackView.BlackJackCustomException);
		// the exception leaves the main thread as an uncaught one does
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), thrown);
		assertTrue(reports().contains("OWER_TOTAL_EXCEPTION"));
	}

	@Test
	public void soundsAndWakeLockFollowSettings() throws Exception
	{
		// Runs once with sound and keep-awake both on, then with both off.
		for (boolean on : new boolean[] { true, false })
		{
			start("isSound", on, "preventFromSleeping", on);
			assertEquals(on, BlackJackView.wakeLock.isHeld());
			Field pool = MediaController.class.getDeclaredField("soundPool");
			pool.setAccessible(true);
			ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(null));
			// Clears plays from earlier rounds, so only this round's deal counts.
			sounds.clearPlayed();
			click(R.id.bet1_butt);
			// The player gets s9 and h7 and the dealer d8 and c6, in stack()'s order.
			stack("s9", "h7", "d8", "c6");
			click(R.id.deal_butt);
			settle(300);
			assertEquals(on, sounds.wasResourcePlayed(R.raw.deal));
			stopTable();
			// With controller null, the @After stopTable skips a second pause/stop/destroy of the
			// table that was just stopped.
			controller = null;
		}
	}
}
