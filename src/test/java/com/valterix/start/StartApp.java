package com.valterix.start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valterix.android.blackjack.view.BlackJackView;
import com.valterix.android.blackjack.view.R;
import com.valterix.android.blackjack.view.SplashActivity;
import com.valterix.stubs.MessageServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start, as its host runs it: the message server stand-in, then the launcher splash
 * drawn frame by frame as a display would, then the table it opens. Saves target/table.png and
 * prints what the table shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// Port 0 takes a free port. The property is set before any activity is built, so the
		// table's requests reach this server.
		MessageServer server = MessageServer.start(0, "stubs/messages.xml");
		System.setProperty("ars.listener.url", server.url());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		View splashView = splash.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(splashView.getWidth(), splashView.getHeight(), Bitmap.Config.ARGB_8888);
		Intent game = null;
		// Each round draws one frame and then checks for a started activity. After 1000 frames
		// with none, game stays null and the assert fails.
		for (int i = 0; i < 1000 && game == null; i++)
		{
			splashView.draw(new Canvas(frame));
			game = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull("the splash opens the table", game);
		// The splash's intent is passed on, so the table gets what the splash put in it.
		ActivityController<BlackJackView> table = Robolectric.buildActivity(BlackJackView.class, game).setup();
		View root = table.get().getWindow().getDecorView();
		// The loop below runs at least 30 rounds of 100 ms (about 3 s) for the card animation,
		// then until message_butt shows, and stops after 300 rounds (about 30 s) even if it never
		// shows.
		View message = root.findViewById(R.id.message_butt);
		// the cards flip in, and the message sync ends, in real time
		for (int i = 0; i < 300 && (i < 30 || message.getVisibility() != View.VISIBLE); i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/table.png"))
		{
			// PNG is lossless, so the quality argument of 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Table screenshot: target/table.png");
		print(root);
		// The table is closed before the server stops, so none of its requests are left facing a
		// closed port.
		table.pause().stop().destroy();
		server.stop();
	}

	private static void print(View v)
	{
		// A hidden view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Only ids in the range that aapt gives an app's own resources are named, so views without
		// an id and framework ids are skipped, though their children are still visited.
		if (v.getId() != View.NO_ID && v.getId() > 0x7f000000)
		{
			String name = v.getResources().getResourceEntryName(v.getId());
			System.out.println("  " + name + (v instanceof TextView ? ": " + ((TextView) v).getText() : ""));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
