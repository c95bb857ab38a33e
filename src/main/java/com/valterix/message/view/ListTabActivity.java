/*
 * Shows the messages of one tab as a scrolling list. The tab arrives as a TabElement in the
 * launching Intent, and its type picks the layout and the controls. onStart rebuilds everything
 * each time it runs: it copies the tab's messages into the array the adapter reads, clears the
 * tab's new-message preference flag and wires the send, delete or new-message controls. Sending
 * calls ServerRequestCallback.sendMessage on a worker thread, which then posts a runnable back
 * through a Handler that dismisses the progress dialog, shows the server reply and calls onStart
 * again. Deletions update MessageDataSetter, the in-memory list and the array together.
 */
package com.valterix.message.view;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valterix.message.data.Message;
import com.valterix.message.data.MessageDataSetter;
import com.valterix.message.data.TabElement;
import com.valterix.message.htmlclient.ServerRequestCallback;

import java.util.ArrayList;

public class ListTabActivity extends ListActivity {
	/**
	 * listTabMess and arrayListTabMess hold the same messages, but the adapter reads only the
	 * array, so a delete must change both.
	 */
	ArrayList<Message> listTabMess;
	Message[] arrayListTabMess;
	String tabType;
	TabElement tab;
	private Context mContext;

	// Message sending fields
	ServerRequestCallback src = new ServerRequestCallback();
	ProgressDialog progrDialog;
	/**
	 * body and reseiver are set on the UI thread just before LoadingThread starts, and that thread
	 * reads them.
	 */
	String body;
	EditText editText;
	String reseiver;
	String userName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs again whenever a finish runnable calls onStart, so every step must tolerate
		// repeating: setContentView replaces the whole view tree and a fresh adapter is installed
		// at the end.
		tab = (TabElement) (getIntent()
				.getSerializableExtra("com.valterix.tabs.tabElement"));
		listTabMess = tab.getMessage();
		tabType = tab.getType();
		// A null message list becomes an empty array, so getCount returns 0 rather than failing.
		if (listTabMess != null) {
			arrayListTabMess = new Message[listTabMess.size()];
			listTabMess.toArray(arrayListTabMess);
		} else {
			arrayListTabMess = new Message[0];
		}
		SharedPreferences sett = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor settEditor = sett.edit();
		// For a tab type "world" the key is "world_newMess"; it is set to false to mark that tab's
		// messages as seen.
		System.out.println("Pref Name=" + tabType.concat("_newMess"));
		settEditor.putBoolean(tabType.concat("_newMess"), false);
		settEditor.commit();

		// The empty default stands for no nickname, and each send path checks for it before doing
		// anything.
		userName = sett.getString("userName", "");
		// Types are compared lowercased, so "System" also matches; a type matching no branch gets
		// no layout or controls from here.
		if (tabType.toLowerCase().equals("system")) {
			setContentView(R.layout.tab_list_system);
		} else if (tabType.toLowerCase().equals("world")
				|| tabType.toLowerCase().equals("group")) {
			setContentView(R.layout.tab_list_world_group);
			editText = (EditText) findViewById(R.id.allList_edittext);
			Button sendButton = (Button) findViewById(R.id.allList_send);
			sendButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Without a nickname the toast is shown and the screen is rebuilt instead of
					// sending.
					if (!userName.equals("")) {
						progrDialog = ProgressDialog.show(ListTabActivity.this, "",
								"Sending", true);
						// The world or group tab type itself is passed to the server as the
						// receiver.
						reseiver = tabType;
						body = editText.getText().toString();
						// The Handler is created on the UI thread, so runnables the worker posts
						// to it run on the UI thread.
						Handler handler = new Handler();
						new LoadingThread(handler).start();
					} else {
						Toast
								.makeText(
										ListTabActivity.this,
										"To send any message you should setup your Nick Name in SETTING",
										Toast.LENGTH_LONG).show();
						Handler handler = new Handler();
						// ReloadingThread only waits 1 ms and then posts onStart through this
						// handler.
						new ReloadingThread(handler).start();
					}

				}
			});
			ImageButton delButton = (ImageButton) findViewById(R.id.allList_delete);
			delButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					deleteAllMess(tabType);
				}
			});
		} else if (tabType.toLowerCase().equals("friends")) {
			setContentView(R.layout.tab_list_friends);
			LinearLayout newMess = (LinearLayout) findViewById(R.id.friends_newText);
			newMess.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!userName.equals("")) {
						// Opens the compose screen with isNew set true, whereas Reply in the row
						// menu passes false together with a receiver.
						Intent intent = new Intent();
						intent.putExtra("com.valterix.tabs.isNew", true);
						intent.setClass(ListTabActivity.this,
								EnterMessageActivity.class);
						startActivity(intent);
					} else {
						Toast
								.makeText(
										ListTabActivity.this,
										"To send any message you should setup your Nick Name in SETTING",
										Toast.LENGTH_LONG).show();
						Handler handler = new Handler();
						new ReloadingThread(handler).start();
					}
				}
			});
		}
		// A new adapter is installed so the list reads the array built just above.
		setListAdapter(new RowListAdapter(this));
	}

	/**
	 * Reads the outer arrayListTabMess field directly rather than a copy, so it sees the array
	 * that deleteMessage swaps in once it is notified.
	 */
	private class RowListAdapter extends BaseAdapter {
		public RowListAdapter(Context context) {
			// Stores the context in the activity's mContext field, which getView then uses to
			// build new rows.
			mContext = context;
		}

		public int getCount() {
			return arrayListTabMess.length;
		}

		public Object getItem(int position) {
			return arrayListTabMess[position];
		}

		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			MessageView messageView;
			System.out.println("Position=" + pos + " from "
					+ arrayListTabMess.length);

			Message currentMess = arrayListTabMess[pos];
			// A recycled row is always a MessageView from this adapter; each setter replaces its
			// content, and setPosit updates the index its Delete action uses.
			if (convertView == null) {
				messageView = new MessageView(this, mContext, pos,
						currentMess.getSender(), currentMess.getBody(),
						currentMess.getDate(), currentMess.getHtmlCode());

			} else {
				messageView = (MessageView) convertView;
				messageView.setSender(currentMess.getSender());
				messageView.setTexts(currentMess.getBody());
				messageView.setDate(currentMess.getDate());
				messageView.setWeb(currentMess.getHtmlCode());
				messageView.setPosit(pos);
			}
			return messageView;
		}
	}

	/**
	 * One list row: a clickable sender, date and body block that opens an action menu, with a
	 * WebView below it that shows the message's HTML when there is any.
	 */
	private class MessageView extends LinearLayout {
		private int posN;
		private TextView senderView;
		private TextView dateView;
		private TextView bodyView;
		private WebView webView;
		LinearLayout messageContainer;
		RelativeLayout senderAndDateFrame;
		private ImageView delimiter;
		private ImageButton delButton;
		/**
		 * The dialog's switch depends on this order: 0 Reply, 1 Delete, 2 Delete All. Back, like
		 * the last system item, has no case and only closes the dialog.
		 */
		CharSequence[] menuItems = { "Reply", "Delete",
				"Delete All", "Back" };
		CharSequence[] menuItemsSyst = { "Delete",
				"Delete All", "Back" };

		public MessageView(final BaseAdapter ba, Context context, int pos,
				String sender, String body, String date, String codeHTML) {
			super(context);
			// posN is the array index that Delete removes, so it must be refreshed through
			// setPosit whenever the row is reused.
			posN = pos;

			this.setOrientation(LinearLayout.VERTICAL);
			messageContainer = new LinearLayout(context);
			messageContainer.setOrientation(LinearLayout.VERTICAL);

			senderAndDateFrame = new RelativeLayout(context);

			dateView = new TextView(context);
			// The date sits in a fixed 90 by 30 pixel box aligned to the right.
			RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
					90, 30);
			frameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			dateView.setLayoutParams(frameParams);
			dateView.setText(date);
			dateView.setGravity(Gravity.RIGHT);
			dateView.setPadding(0, 0, 5, 0);
			senderAndDateFrame.addView(dateView);
			senderView = new TextView(context);
			RelativeLayout.LayoutParams frameParams1 = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			frameParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			senderView.setLayoutParams(frameParams1);
			senderView.setText(sender);
			senderView.setTextSize(18);
			// setLines(2) fixes the sender area at two lines high.
			senderView.setLines(2);
			senderAndDateFrame.addView(senderView);
			delimiter = new ImageView(context);
			RelativeLayout.LayoutParams frameParams2 = new RelativeLayout.LayoutParams(
					300, 1);// keeps the delimiter at the bottom of the
			// RelativeLayout
			frameParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			frameParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			delimiter.setLayoutParams(frameParams2);
			delimiter.setBackgroundResource(R.drawable.black_white_gradient);
			senderAndDateFrame.addView(delimiter);

			messageContainer.addView(senderAndDateFrame,
					new LinearLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			bodyView = new TextView(context);
			bodyView.setText(body);
			Linkify.addLinks(bodyView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

			messageContainer.addView(bodyView,
					new LinearLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

			messageContainer.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					CharSequence[] items;
					// System tabs have no Reply item, so every index shifts down by one and Delete
					// is item 0 there.
					if (tabType.toLowerCase().equals("system")) {
						items = menuItemsSyst;
					} else {
						items = menuItems;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ListTabActivity.this);
					builder.setTitle("Action");
					builder.setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									if (tabType.toLowerCase().equals("system")) {
										switch (item) {
										case 0:
											deleteMessage(posN);
											// notifyDataSetChanged makes the adapter re-read the
											// array, which is now one shorter.
											ba.notifyDataSetChanged();
											break;
										case 1:
											deleteAllMess(tabType);
											break;
										}
									} else {
										switch (item) {
										case 0:
											System.out.println(tabType);
											if (!tabType.toLowerCase().equals(
													"system")) {
												if (!userName.equals("")) {
													Intent intent = new Intent();
													// Reply sends the row's current sender text as the
													// receiver.
													intent
															.putExtra(
																	"com.valterix.tabs.receiver",
																	senderView
																			.getText());
													intent
															.putExtra(
																	"com.valterix.tabs.isNew",
																	false);
													intent
															.setClass(
																	ListTabActivity.this,
																	EnterMessageActivity.class);
													startActivity(intent);
												} else {
													Toast
															.makeText(
																	ListTabActivity.this,
																	"To send any message you should setup your Nick Name in SETTING",
																	Toast.LENGTH_LONG)
															.show();
													Handler handler = new Handler();
													new ReloadingThread(handler)
															.start();
												}
											}
											break;
										case 1:
											deleteMessage(posN);
											ba.notifyDataSetChanged();
											break;
										case 2:
											deleteAllMess(tabType);
											break;
										}
									}
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			this.addView(messageContainer,
					new LinearLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

			webView = new WebView(context);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			// Empty text and the text "null", in any case, both count as no HTML.
			if ((codeHTML != null) && (!codeHTML.equals(""))
					&& (!codeHTML.equalsIgnoreCase("null"))) {
				webView.loadData(codeHTML, "text/html", "utf-8");
			} else {
				// INVISIBLE hides the WebView but it still takes up layout space; it is given a
				// one-character placeholder page.
				webView.setVisibility(View.INVISIBLE);
				webView.loadData("A", "text/html", "utf-8");
			}

			this.addView(webView,
					new LinearLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		public void setSender(String from) {
			senderView.setText(from);
		}

		public void setTexts(String text) {
			bodyView.setText(text);
			// Links are added again because setText replaces the previous spans.
			Linkify.addLinks(bodyView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		}

		public void setDate(String data) {
			dateView.setText(data);
		}

		public void setPosit(int pos) {
			posN = pos;
		}

		public void setWeb(String code) {

			if (webView != null) {
				// Here only the lowercase text "null" counts as missing HTML.
				if ((code != null) && (!code.equals(""))
						&& (!code.equals("null"))) {
					// The settings are applied again and the view is made visible, because a
					// recycled row may have been hidden for an earlier message.
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
					webView.loadData(code, "text/html", "utf-8");
					webView.setVisibility(View.VISIBLE);
				} else {
					webView.loadData("O", "text/html", "utf-8");
					webView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Deletes every stored message of the tabType field, empties both in-memory copies and
	 * installs a fresh adapter so the list shows empty.
	 */
	void deleteAllMess(String messType) {

		MessageDataSetter.deleteAllMessage(tabType);
		arrayListTabMess = new Message[0];
		if (listTabMess != null) {
			listTabMess.clear();
		}
		setListAdapter(new RowListAdapter(this));
	}

	/**
	 * Deletes the message from the store by id and from the list by object. It then builds an
	 * array one shorter, keeping entries before position and shifting later ones down: [A,B,C] at
	 * position 1 gives [A,C]. The caller must notify the adapter afterwards.
	 */
	void deleteMessage(int position) {
		Message tmp[] = new Message[arrayListTabMess.length - 1];
		MessageDataSetter.deleteMessage(arrayListTabMess[position].getId());
		listTabMess.remove(arrayListTabMess[position]);
		for (int i = 0; i < (arrayListTabMess.length - 1); i++) {
			if (i < position) {
				tmp[i] = arrayListTabMess[i];
			} else {
				tmp[i] = arrayListTabMess[i + 1];
			}
		}
		arrayListTabMess = tmp;
	}

	/**
	 * SENDING MESSAGE THREADS
	 */
	class LoadingThread extends Thread {
		Handler handler;

		public LoadingThread(Handler handler) {
			this.handler = handler;
		}

		/**
		 * Runs off the UI thread and sleeps 100 ms after sending; FinishLoadingThread is posted
		 * whether or not the sleep was interrupted.
		 */
		public void run() {
			try {
				src
						.sendMessage(ListTabActivity.this, tabType, reseiver,
								body, "", "", "");
				sleep(100);
			} catch (InterruptedException e) {
			}
			handler.post(new FinishLoadingThread());
		}
	}

	/**
	 * Although it extends Thread, it is only ever posted to the handler as a Runnable, so run
	 * executes on the UI thread.
	 */
	class FinishLoadingThread extends Thread {
		public void run() {
			if (progrDialog != null) {
				progrDialog.dismiss();
			}
			Toast.makeText(ListTabActivity.this, src.getMessageToClient(),
					Toast.LENGTH_LONG).show();
			// Rebuilds the whole screen from the tab data.
			onStart();
		}
	}

	class ReloadingThread extends Thread {
		Handler handler;

		public ReloadingThread(Handler handler) {
			this.handler = handler;
		}

		/**
		 * Waits 1 ms and then posts onStart to the UI thread, where it runs after the current
		 * click handling finishes.
		 */
		public void run() {
			try {
				sleep(1);
			} catch (InterruptedException e) {
			}
			handler.post(new FinishReloadingThread());
		}
	}

	class FinishReloadingThread extends Thread {
		public void run() {
			onStart();
		}
	}

}
