/*
 * Runs the table and the message screens against a stub MessageServer. Each sync starts the table
 * and waits on the static MessageDataSetter.servReqCall until the server has answered; stored
 * messages are then read back through MessageDataSetter. Some tests write rows straight into the
 * 10.db database to recreate earlier states. Tab screens are built from the intents held by the
 * tabs activity's tab specs. Sends are judged by the toast that ends them and by what the server
 * recorded under a message id.
 */
package com.valterix.android.blackjack.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.valterix.message.data.Message;
import com.valterix.message.data.MessageDataSetter;
import com.valterix.message.data.Parser;
import com.valterix.message.data.TabElement;
import com.valterix.message.view.CreateTabsActivity;
import com.valterix.message.view.EnterMessageActivity;
import com.valterix.message.view.FeedbackTabActivity;
import com.valterix.message.view.ListTabActivity;
import com.valterix.message.view.PollTabActivity;
import com.valterix.stubs.MessageServer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Messages: the sync with the message server stand-in when the table starts, the message button
 * and menu entry, and the tab screens, each opened with the intent the app builds.
 */
public class MessagesTest extends TableTest
{
	/**
	 * Menu item id that menuHasMessages looks for and that tabs() clicks.
	 */
	private static final int MENU_MESSAGES = 7;
	private static final String SENT = "Message Sent";

	@Test
	public void syncAtStartShowsButtonMenuAndTabsWithNewIcons() throws Exception
	{
		// After the sync, the last message id kept in the preferences is the highest id stored.
		sync("userName", "ann");
		assertEquals((long) Collections.max(ids()), prefs().getLong("lastMessID", 0));
		assertTrue("shown without a tap", shown(R.id.message_butt));
		assertTrue(menuHasMessages());
		// Clicking the message button starts the tabs activity and hides the button.
		click(R.id.message_butt);
		CreateTabsActivity tabs = Robolectric.buildActivity(CreateTabsActivity.class, shadowOf(table).getNextStartedActivity()).setup().get();
		assertFalse(shown(R.id.message_butt));
		List<String> tags = new ArrayList<String>();
		// The tab specs are read from the shadow's private field, in the order they were added.
		for (TabHost.TabSpec s : ReflectionHelpers.<List<TabHost.TabSpec>>getField(shadowOf(tabs.getTabHost()), "tabSpecs"))
			tags.add(s.getTag());
		assertEquals(Arrays.asList("system", "world", "poll", "feedback"), tags);
		// The system tab shows its new icon until the system list has been opened. Tabs built
		// afterwards show the plain icon, while feedback, not yet opened, keeps its new one.
		assertEquals(R.drawable.tab_system_new, icon(tabs, "system"));
		Robolectric.buildActivity(ListTabActivity.class, intent(tabs, "system")).setup();
		tabs = tabs().get();
		assertEquals(R.drawable.tab_system, icon(tabs, "system"));
		assertEquals(R.drawable.tab_feedback_new, icon(tabs, "feedback"));
	}

	@Test
	public void laterSyncBringsNothingTwiceAndPurgesExpiredAndOlderPollAndFeedback() throws Exception
	{
		sync("userName", "ann");
		int stored = ids().size();
		// as an earlier sync left them: an expired message, and a poll and feedback newer than the server's
		SQLiteDatabase db = SQLiteDatabase.openDatabase(table.getDatabasePath("10.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// 86400000 ms is one day, so message 901 expired a day ago.
		store(db, 901, "system", System.currentTimeMillis() - 86400000L);
		store(db, 902, "poll", 0);
		store(db, 903, "feedback", 0);
		db.close();
		restart("userName", "ann");
		click(R.id.bet5_butt);
		assertFalse("nothing new", shown(R.id.message_butt));
		// The count is unchanged: 901 is purged, 902 and 903 stay, and the server's 3 and 4 are
		// gone. Adding two and losing two leaves the number stored.
		List<Long> ids = ids();
		assertEquals(stored, ids.size());
		assertTrue(ids.containsAll(Arrays.asList(902L, 903L)));
		assertFalse(ids.contains(901L) || ids.contains(3L) || ids.contains(4L));
	}

	@Test
	public void noServerOrServerErrorLeavesTableWorkingWithNothingNew() throws Exception
	{
		// The server is stopped before the sync and started again on the same port in finally, so
		// the rest of the test reaches it even if the sync throws.
		startServer();
		int port = server.port();
		server.stop();
		try
		{
			sync("userName", "ann");
		}
		finally
		{
			server = MessageServer.start(port, "stubs/messages.xml");
		}
		nothingNew();
		restart("userName", "ann", "applicationID_new", -1); // the stand-in answers <error>
		nothingNew();
	}

	@Test
	public void deletingInEveryTabEmptiesTheStoreAndTabsClose() throws Exception
	{
		sync("userName", "lee");
		ActivityController<CreateTabsActivity> tabs = tabs();
		ListTabActivity system = open(ListTabActivity.class, tabs.get(), "system");
		// The system tab starts with two messages. Deleting one leaves only the tip, in both the
		// list and the store.
		assertEquals(2, rows(system).size());
		item(row(system, "Welcome to the table"), "Delete");
		assertEquals(Arrays.asList("Blackjack team: Tip: the count button shows the running count."), stored("system"));
		assertEquals(1, rows(system).size());
		item(rows(system).get(0), "Delete All");
		assertEquals(0, rows(system).size() + stored("system").size());
		open(ListTabActivity.class, tabs.get(), "world").findViewById(R.id.allList_delete).performClick();
		open(PollTabActivity.class, tabs.get(), "poll").findViewById(R.id.poll_delete).performClick();
		FeedbackTabActivity feedback = open(FeedbackTabActivity.class, tabs.get(), "feedback");
		feedback.findViewById(R.id.feedback_delete).performClick();
		assertEquals(0, ((ViewGroup) feedback.findViewById(R.id.feedback_top_container)).getChildCount());
		// Once every tab is emptied, no message id is stored and the menu loses its messages
		// entry. Bringing the tabs back then finishes the activity.
		assertEquals(0, ids().size());
		assertFalse(menuHasMessages());
		tabs.pause().stop().restart().start();
		assertTrue(tabs.get().isFinishing());
	}

	@Test
	public void worldPostReachesOthersAndReplyNeedsANickname() throws Exception
	{
		sync();
		ActivityController<ListTabActivity> c = Robolectric.buildActivity(ListTabActivity.class, intent(tabs().get(), "world")).setup();
		ListTabActivity world = c.get();
		// With no nickname, sending gives the setup toast and Reply starts no activity.
		assertEquals("To send any message you should setup your Nick Name in SETTING", send(world, R.id.allList_send));
		item(row(world, "Dealer Dan"), "Reply");
		assertEquals(null, shadowOf(world).getNextStartedActivity());
		prefs().edit().putString("userName", "bob").commit(); // in Settings, then back
		// The pause-to-resume cycle lets the list pick up the new name before Reply is tried
		// again.
		c.pause().stop().restart().start().resume();
		item(row(world, "Dealer Dan"), "Reply");
		// The reply screen is started with the chosen sender as its receiver extra.
		Intent reply = shadowOf(world).getNextStartedActivity();
		assertEquals(EnterMessageActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals("Dealer Dan", reply.getStringExtra("com.valterix.tabs.receiver"));
		item(row(world, "Dealer Dan"), "Delete");
		((EditText) world.findViewById(R.id.allList_edittext)).setText("Hi all from bob, привет");
		// The text holds Cyrillic letters, and the deleted message must not reappear among the
		// refreshed rows.
		assertEquals(SENT, send(world, R.id.allList_send));
		for (View row : rows(world))
			assertFalse("a deleted message stays deleted", text(row).contains("Dealer Dan"));
		// A different user syncing afterwards finds the post in the world tab, with the world tab
		// flagged as new.
		restart("userName", "cat");
		assertTrue(stored("world").contains("bob: Hi all from bob, привет"));
		assertTrue(prefs().getBoolean("world_newMess", false));
	}

	@Test
	public void friendsReplyAndNewMessageReachTheirReceiver() throws Exception
	{
		sync("userName", "eve");
		ListTabActivity world = open(ListTabActivity.class, tabs().get(), "world");
		item(row(world, "Dealer Dan"), "Reply");
		// The reply screen finishes once its send is done.
		EnterMessageActivity reply = Robolectric.buildActivity(EnterMessageActivity.class, shadowOf(world).getNextStartedActivity()).setup().get();
		((EditText) reply.findViewById(R.id.mess_edittext)).setText("See you at the table");
		assertEquals(SENT, send(reply, R.id.mess_send));
		assertTrue(reply.isFinishing());
		// Syncing as the receiver shows the reply in the friends tab. A new message written there
		// then reaches the first user on their next sync.
		restart("userName", "Dealer Dan");
		ListTabActivity friends = open(ListTabActivity.class, tabs().get(), "friends");
		assertTrue(text(row(friends, "eve")).contains("See you at the table"));
		friends.findViewById(R.id.friends_newText).performClick();
		EnterMessageActivity compose = Robolectric.buildActivity(EnterMessageActivity.class, shadowOf(friends).getNextStartedActivity()).setup().get();
		((EditText) compose.findViewById(R.id.mess_editreceiver)).setText("eve");
		((EditText) compose.findViewById(R.id.mess_edittext_new)).setText("Sure, at eight");
		assertEquals(SENT, send(compose, R.id.mess_send_new));
		restart("userName", "eve");
		assertTrue(stored("friends").contains("Dealer Dan: Sure, at eight"));
	}

	@Test
	public void pollOtherWithTextIsKeptByTheServerAndThePollDeleted() throws Exception
	{
		sync("userName", "fay");
		Intent intent = intent(tabs().get(), "poll");
		PollTabActivity poll = Robolectric.buildActivity(PollTabActivity.class, intent).setup().get();
		RadioGroup choices = poll.findViewById(R.id.poll_radioGroup);
		// text() joins the radio buttons' labels, each followed by a space.
		assertEquals("US EUR other", text(choices).trim());
		choices.getChildAt(2).performClick();
		((EditText) poll.findViewById(R.id.poll_response)).setText("Vegas rules");
		assertEquals(SENT, send(poll, R.id.poll_send));
		// The server keeps, under the poll's message id, the user, the choice, an empty drop-down
		// field and the typed text. The poll then leaves the store.
		assertTrue(server.answers(id(intent)).contains("fay|other||Vegas rules"));
		assertEquals(0, stored("poll").size());
		assertTrue(poll.isFinishing());
	}

	@Test
	public void pollOfElevenChoicesEndingInAnotherSendsThatChoice() throws Exception
	{
		sync("userName", "hal");
		// The poll's database row is given eleven choices, so the last one sits at index 10.
		ContentValues choices = new ContentValues();
		choices.put("multichoice", "First base,2,3,4,5,6,7,8,9,10,Third base");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(table.getDatabasePath("10.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.update("messages", choices, "type = ?", new String[] { "poll" });
		db.close();
		restart("userName", "hal");
		Intent intent = intent(tabs().get(), "poll");
		PollTabActivity poll = Robolectric.buildActivity(PollTabActivity.class, intent).setup().get();
		RadioGroup group = poll.findViewById(R.id.poll_radioGroup);
		assertEquals("First base 2 3 4 5 6 7 8 9 10 Third base", text(group).trim());
		group.getChildAt(10).performClick();
		assertEquals(SENT, send(poll, R.id.poll_send));
		assertTrue(server.answers(id(intent)).contains("hal|Third base||"));
	}

	@Test
	public void pollSentWithoutAChoiceSendsNone() throws Exception
	{
		sync("userName", "gus");
		ActivityController<PollTabActivity> left = Robolectric.buildActivity(PollTabActivity.class, intent(tabs().get(), "poll")).setup();
		((RadioGroup) left.get().findViewById(R.id.poll_radioGroup)).getChildAt(0).performClick();
		// A choice made on a screen that is left unsent is not carried over: the new screen sends
		// an empty choice.
		left.pause().stop().destroy(); // chose, then left without sending
		Intent intent = intent(tabs().get(), "poll");
		PollTabActivity poll = Robolectric.buildActivity(PollTabActivity.class, intent).setup().get();
		assertEquals(SENT, send(poll, R.id.poll_send));
		assertTrue(server.answers(id(intent)).contains("gus|||"));
	}

	@Test
	public void feedbackDropDownChoiceAndTextAreKeptByTheServer() throws Exception
	{
		sync("userName", "jon");
		Intent intent = intent(tabs().get(), "feedback");
		FeedbackTabActivity feedback = Robolectric.buildActivity(FeedbackTabActivity.class, intent).setup().get();
		Spinner drop = feedback.findViewById(R.id.feedback_dropDown);
		// The drop-down has three entries, and index 1 is sent as "Feature request" in the third
		// field.
		assertEquals(3, drop.getCount());
		drop.setSelection(1);
		LinearLayout top = feedback.findViewById(R.id.feedback_top_container);
		((EditText) top.getChildAt(top.getChildCount() - 1)).setText("More decks please");
		assertEquals(SENT, send(feedback, R.id.feedback_send));
		assertTrue(server.answers(id(intent)).contains("jon||Feature request|More decks please"));
		assertEquals(0, stored("feedback").size());
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void messageWithoutDateOrExpiryIsStillRead() throws Exception
	{
		// The message carries only messid and body, yet the parser still yields its body.
		String xml = "<data tabs=\"system\"><tab type=\"system\"><message><messid>7</messid><body>Hi</body></message></tab></data>";
		List<TabElement> tabs = new Parser(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getTabs();
		assertEquals("Hi", tabs.get(0).getMessage().get(0).getBody());
	}

	/** Starts the table and waits until its sync with the message server is done. */
	private void sync(Object... prefs)
	{
		// Clearing the static call first makes the wait below see only this start's request. It
		// polls up to 600 times every 50 ms for a message to the client, then settles 200 ms more.
		MessageDataSetter.servReqCall = null;
		start(prefs);
		for (int i = 0; i < 600 && (MessageDataSetter.servReqCall == null || MessageDataSetter.servReqCall.getMessageToClient() == null); i++)
			settle(50);
		settle(200);
	}

	private void restart(Object... prefs)
	{
		controller.pause().stop().destroy();
		sync(prefs);
	}

	private void nothingNew()
	{
		// A bet click that raises the bet by 5 shows the table still takes input.
		int bet = table.bet;
		click(R.id.bet5_butt);
		assertEquals(bet + 5, table.bet);
		assertFalse(shown(R.id.message_butt));
		assertFalse(menuHasMessages());
		assertEquals(0, prefs().getLong("lastMessID", 0));
	}

	private SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(table);
	}

	private boolean menuHasMessages()
	{
		// Prepares a fresh menu through the activity's own code and looks for the messages entry
		// in it.
		RoboMenu menu = new RoboMenu(table);
		table.onPrepareOptionsMenu(menu);
		return menu.findItem(MENU_MESSAGES) != null;
	}

	/** Opens the message tabs from the menu. */
	private ActivityController<CreateTabsActivity> tabs()
	{
		shadowOf(table).clickMenuItem(MENU_MESSAGES);
		return Robolectric.buildActivity(CreateTabsActivity.class, shadowOf(table).getNextStartedActivity()).setup();
	}

	private static Intent intent(CreateTabsActivity tabs, String type)
	{
		// Each tab's content is an intent, taken from the tab spec through its shadow.
		return shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(type)).getContentAsIntent();
	}

	private static int icon(CreateTabsActivity tabs, String type)
	{
		return shadowOf(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(type)).getIndicatorIcon()).getCreatedFromResId();
	}

	private static <T extends Activity> T open(Class<T> screen, CreateTabsActivity tabs, String type)
	{
		return Robolectric.buildActivity(screen, intent(tabs, type)).setup().get();
	}

	private static long id(Intent tab)
	{
		// The tab intent carries a serialized TabElement. Its first message's id is the key under
		// which the server keeps answers.
		return ((TabElement) tab.getSerializableExtra("com.valterix.tabs.tabElement")).getMessage().get(0).getId();
	}

	/** Clicks a send button and waits for the toast that ends the sending. */
	private static String send(Activity screen, int button)
	{
		// The toast count before the click shows when a new toast has appeared. The loop waits up
		// to 200 times 50 ms, then returns the latest toast's text.
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(button).performClick();
		for (int i = 0; i < 200 && ShadowToast.shownToastCount() == toasts; i++)
			settle(50);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The list's rows, as its ListView gets them. */
	private static List<View> rows(ListActivity list)
	{
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			rows.add(list.getListAdapter().getView(i, null, list.getListView()));
		return rows;
	}

	private static View row(ListActivity list, String text)
	{
		for (View row : rows(list))
			if (text(row).contains(text))
				return row;
		// Fails the test when no row contains the text.
		throw new AssertionError("no row with " + text);
	}

	/** Clicks a message and then the dialog's item. */
	private static void item(View row, String label)
	{
		((ViewGroup) row).getChildAt(0).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The label's position among the dialog's items picks the item, then 50 ms pass.
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(label));
		settle(50);
	}

	private static String text(View v)
	{
		// A TextView gives its text plus a space, and a group joins its children's text depth
		// first, so a row's text holds all its labels.
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += text(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private static List<String> stored(String type)
	{
		List<String> found = new ArrayList<String>();
		// Each stored message of the type is rendered as "sender: body".
		for (TabElement tab : MessageDataSetter.getListTabElement())
			if (tab.getType().equals(type))
				for (Message m : tab.getMessage())
					found.add(m.getSender() + ": " + m.getBody());
		return found;
	}

	private static List<Long> ids()
	{
		List<Long> ids = new ArrayList<Long>();
		for (TabElement tab : MessageDataSetter.getListTabElement())
			for (Message m : tab.getMessage())
				ids.add(m.getId());
		return ids;
	}

	private static void store(SQLiteDatabase db, long id, String type, long expired)
	{
		ContentValues row = new ContentValues();
		row.put("messid", id);
		row.put("type", type);
		row.put("expired", expired);
		row.put("sender", "Blackjack team");
		// insertOrThrow makes a failed insert fail the test.
		db.insertOrThrow("messages", null, row);
	}
}
