/*
 * Tests ServerCallback's parsing of '|'-separated answers and AsyncHttpRequest against a local
 * HTTP server. The request posts its result to a Handler on the main looper. Each request runs on
 * its own thread, and run() waits for that thread and drains the looper before it reads the single
 * result.
 */
package com.valterix.android.blackjack.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;
import com.valterix.util.version.VersionSpecificFunctionFacade;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Library calls: the '|' answer format, background requests handed to a Handler, version checks. */
@RunWith(RobolectricTestRunner.class)
public class AsyncHttpRequestTest
{
	private HttpServer server;
	private String url;
	private final ArrayList<Serializable> results = new ArrayList<Serializable>();
	private final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			results.add(msg.getData().getSerializable("result"));
		}
	};

	/** A server that answers a POST with "true|" and the posted body, a GET with two lines. */
	@Before
	public void startServer() throws Exception
	{
		// Port 0 takes any free port on the loopback address, and the URL is built from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] out = (ex.getRequestMethod().equals("POST") ? "true|" + body : "true kw\nblackjack,cards\n").getBytes();
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad";
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/**
	 * join waits at most 15 seconds. Idling the main looper then delivers the Handler's message,
	 * and exactly one result must have arrived.
	 */
	private Serializable run(AsyncHttpRequest request) throws InterruptedException
	{
		request.start();
		request.join(15000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		return results.get(0);
	}

	@Test
	public void parsesTheAnswerFields()
	{
		// Field two is the id, and the start and end values 60000 and 120000 differ by 60000.
		ServerCallback full = new ServerCallback("true|42|60000|120000|Soon|Starts soon|Now|Running|Get it|Daily|3|p1");
		assertTrue(full.isSuccess());
		assertTrue(full.isCompetition());
		assertEquals(42, full.getCompetitionId());
		assertEquals(60000, full.getEnd() - full.getStart());
		assertEquals("Starts soon", full.getUpcomingMsg());
		assertEquals("Daily", full.getDescription());
		assertEquals("p1", full.getPuzzle());

		ServerCallback two = new ServerCallback("FALSE|Try later");
		assertFalse(two.isSuccess());
		assertEquals("Try later", two.getToastMsg());
		assertFalse(two.isCompetition());
		// A second field of -1 leaves no toast message.
		assertNull(new ServerCallback("true|-1").getToastMsg());

		// A short answer leaves the later fields at their defaults: end is 0 and there is no
		// upcoming caption. A non-numeric id throws NumberFormatException.
		ServerCallback shortOne = new ServerCallback("true|5|1000");
		assertEquals(5, shortOne.getCompetitionId());
		assertEquals(0, shortOne.getEnd());
		assertNull(shortOne.getUpcomingCaption());
		try
		{
			new ServerCallback("true|x|1");
			throw new AssertionError("a non-numeric id is refused");
		}
		catch (NumberFormatException expected)
		{
		}
	}

	@Test
	public void postHandsParsedResultToHandler() throws Exception
	{
		// The server echoes the posted body after "true|", so the parsed answer is
		// true|7|0|60000|Weekly, with Weekly as the upcoming caption.
		ServerCallback sc = (ServerCallback) run(new AsyncHttpRequest(url, handler, "7|0|60000|Weekly", true, null));
		assertTrue(sc.isSuccess());
		assertEquals(7, sc.getCompetitionId());
		assertEquals("Weekly", sc.getUpcomingCaption());
	}

	@Test
	public void getHandsRawResultToHandler() throws Exception
	{
		final ArrayList<CharSequence> steps = new ArrayList<CharSequence>();
		ProgressDialog dialog = new ProgressDialog(RuntimeEnvironment.getApplication())
		{
			@Override
			public void setMessage(CharSequence message)
			{
				steps.add(message);
			}
		};
		// A GET given its own callback hands that same object to the Handler. The raw text loses
		// its trailing newline, and each stage is reported to the progress dialog.
		ServerCallback raw = new ServerCallback();
		assertEquals(raw, run(new AsyncHttpRequest(url, handler, null, false, dialog, raw)));
		assertEquals("true kw\nblackjack,cards", raw.getRawResult());
		assertEquals(Arrays.asList("connecting...", "sending...", "receiving..."), steps);
	}

	@Test
	public void failureValuesWhenNoneAnswers() throws Exception
	{
		// With the server stopped, a POST yields a failed callback carrying "Unable to connect",
		// and a GET sets the raw result to "false\ndummy".
		server.stop(0);
		ServerCallback sc = (ServerCallback) run(new AsyncHttpRequest(url, handler, "x", true, null));
		assertFalse(sc.isSuccess());
		assertEquals("Unable to connect", sc.getToastMsg());

		// run() expects exactly one result, so the first result is cleared.
		results.clear();
		ServerCallback raw = new ServerCallback();
		run(new AsyncHttpRequest(url, handler, null, false, null, raw));
		assertEquals("false\ndummy", raw.getRawResult());
	}

	@Test
	public void versionSpecificCalls()
	{
		assertFalse(VersionSpecificFunctionFacade.isGINGERBREAD_AKA_2_3());
		final int[] shown = { -1 };
		// The proxy MenuItem records the argument passed to setShowAsAction and answers null to
		// every call.
		MenuItem item = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class }, (p, m, a) -> {
			if (m.getName().equals("setShowAsAction"))
				shown[0] = (Integer) a[0];
			return null;
		});
		VersionSpecificFunctionFacade.menuItemShowAsAction(item);
		assertEquals(MenuItem.SHOW_AS_ACTION_IF_ROOM, shown[0]);
	}
}
