/*
 * Shows the first message of a poll tab: sender, date, text and optional HTML, plus a radio group
 * built from its comma-separated multi-choice string. A free-text field is kept only when the last
 * choice is "other". Picking a button records its index through onCheckedChanged. The send button
 * maps that index to the choice text and sends it on a worker thread, which deletes the stored
 * message once the server reports it sent. A handler-posted runnable then dismisses the dialog,
 * shows the reply and finishes the activity. The choice state lives in static fields shared by all
 * instances and reset in each onStart.
 */
package com.valterix.message.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valterix.message.data.Message;
import com.valterix.message.data.MessageDataSetter;
import com.valterix.message.data.TabElement;
import com.valterix.message.htmlclient.ServerRequestCallback;

public class PollTabActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

	protected RelativeLayout mainContainer;
	protected LinearLayout topContainer;
	protected RelativeLayout frameTop;
	protected TextView sender;
	protected TextView date;
	protected WebView web;
	protected TextView body;
	protected LinearLayout bottomContainer;
	protected RadioGroup radioGroup;
	protected EditText response;
	protected Button sendButt;
	protected ImageButton delButton;

	/**
	 * This only sizes the initial arrays; onStart reallocates them to match the number of choices.
	 */
	static final int MAX_RADIO_BUTTON = 10;
	static String[] choices;
	static int numberChoises = 0;
	/**
	 * -1 means no choice has been picked.
	 */
	static int checkedButt = -1;

	protected RadioButton[] myRadioButt = new RadioButton[MAX_RADIO_BUTTON];

	private static final String TAG = "PollTabActivity";
	protected int[] checkID = new int[MAX_RADIO_BUTTON];
	long messID;

	Message message;
	TabElement tab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor settEditor = settings.edit();
		// Clears the "poll_newMess" flag once at creation, while the list tabs clear theirs on
		// every onStart.
		settEditor.putBoolean("poll".concat("_newMess"), false);
		settEditor.commit();
	}

	ServerRequestCallback src = new ServerRequestCallback();
	/**
	 * These are the values sent as choice, dropdown and answer; drDwn keeps its empty initial
	 * value, and chs and answr change only when a choice is picked.
	 */
	String chs = "";
	String drDwn = "";
	String answr = "";
	ProgressDialog progrDialog;

	@Override
	protected void onStart() {
		super.onStart();
		
		// Each onStart inflates the layout again, so the views and radio buttons are rebuilt and
		// the selection starts cleared.
		setContentView(R.layout.tab_poll);
		checkedButt = -1;

		mainContainer = (RelativeLayout) findViewById(R.id.poll_main_container);
		topContainer = (LinearLayout) findViewById(R.id.poll_top_container);
		frameTop = (RelativeLayout) findViewById(R.id.poll_top_frame);

		sender = (TextView) findViewById(R.id.poll_from);
		date = (TextView) findViewById(R.id.poll_date);

		web = (WebView) findViewById(R.id.poll_web);
		body = (TextView) findViewById(R.id.poll_body);

		radioGroup = (RadioGroup) findViewById(R.id.poll_radioGroup);
		response = (EditText) findViewById(R.id.poll_response);

		bottomContainer = (LinearLayout) findViewById(R.id.poll_bottom_container);
		sendButt = (Button) findViewById(R.id.poll_send);

		tab = (TabElement) (getIntent()
				.getSerializableExtra("com.valterix.tabs.tabElement"));
		if ((tab.getMessage() != null)&&(tab.getMessage().get(0)!=null)) {
			message = tab.getMessage().get(0);
		} else {
			message = null;
		}
		
		delButton = (ImageButton) findViewById(R.id.poll_delete);
		delButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears the screen and deletes every stored message of this tab's type,
				// lowercased.
				topContainer.removeAllViews();
				bottomContainer.removeAllViews();
				MessageDataSetter.deleteAllMessage(tab.getType().toLowerCase());
			}
		});

		if ((message != null) && (tab.getType().toLowerCase().equals("poll"))) {
			if (((message.getSender() == null) || (message.getSender()
					.equals("")))
					&& ((message.getDate() == null) || (message.getDate()
							.equals("")))) {
				// The top frame is removed only when both sender and date are missing; otherwise
				// just the missing one is dropped.
				topContainer.removeView(frameTop);
			} else {
				if ((message.getSender() != null)
						&& (!message.getSender().equals(""))) {
					sender.setText(message.getSender());
				} else {
					frameTop.removeView(sender);
				}
				if ((message.getDate() != null)
						&& (!message.getDate().equals(""))) {
					date.setText(message.getDate());
				} else {
					frameTop.removeView(date);
				}
			}

			String textStr = message.getBody();
			if ((textStr == null) || (textStr.equals(""))) {
				topContainer.removeView(body);
			} else {
				body.setText(textStr);
				Linkify.addLinks(body, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			}

			String webStr = message.getHtmlCode();
			if ((webStr == null) || (webStr.equals(""))) {
				topContainer.removeView(web);
			} else {
				web.getSettings().setJavaScriptEnabled(true);
				web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				web.loadData(webStr, "text/html", "utf-8");
			}

			String multiStr = message.getMultiChoice();
			if ((multiStr == null) || (multiStr.equals(""))) {
				topContainer.removeView(radioGroup);
				topContainer.removeView(response);
			} else {
				// For example, "Yes,No,Other" gives three buttons, and because the last equals
				// "other" ignoring case, the response field stays.
				choices = multiStr.split(",");
				numberChoises = choices.length;
				myRadioButt = new RadioButton[numberChoises];
				checkID = new int[numberChoises];
				for (int j = 0; j < choices.length; j++) {
					myRadioButt[j] = new RadioButton(this);
					myRadioButt[j].setText(choices[j]);
					radioGroup.addView(myRadioButt[j]);
					// The id is read after addView, once the group has given the button one;
					// onCheckedChanged uses this array to map ids back to indices.
					checkID[j] = myRadioButt[j].getId();
				}
				if (!choices[choices.length - 1].equalsIgnoreCase("other")) {
					topContainer.removeView(response);
				}
				radioGroup.setOnCheckedChangeListener(this);
			}
			messID = message.getId();
			sendButt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					progrDialog = ProgressDialog.show(PollTabActivity.this, "",
							"Sending", true);
					if (tab.getType().toLowerCase().equals("poll")) {
						if (checkedButt != -1) {
							// Free text is sent only when the checked button is the last one and
							// reads "other": in "Yes,No,Other", picking Other sends chs "other"
							// with answr set to the typed text, while picking No sends chs "No".
							if (checkedButt == (numberChoises - 1) && choices[checkedButt].equalsIgnoreCase("other")) {
								chs = "other";
								answr = response.getText().toString();
							} else {
								chs = choices[checkedButt];
							}
						}
					}
					Handler handler = new Handler();
					new LoadingThread(handler).start();
					// The views are cleared at once so the poll cannot be answered again while the
					// send is running.
					topContainer.removeAllViews();
					bottomContainer.removeAllViews();
				}
			});
		} else {
			topContainer.removeAllViews();
			bottomContainer.removeAllViews();
		}
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// A linear search; if no id matches, checkedButt keeps its previous value.
		for (int i = 0; i < checkID.length; i++) {
			if (checkID[i] == checkedId) {
				checkedButt = i;
			}
		}
	}

	/**
	 * THREADS
	 */
	class LoadingThread extends Thread {
		Handler handler;

		public LoadingThread(Handler handler) {
			this.handler = handler;
		}

		public void run() {
			try {
				src.sendMessage(PollTabActivity.this, tab.getType(), "", "",
						chs, drDwn, answr);
				// The stored poll is deleted only when the server reports TYPE_MESSAGE_SENT.
				if (src.getType() == ServerRequestCallback.TYPE_MESSAGE_SENT) {
					MessageDataSetter.deleteMessage(messID);
				} else if (!src.getMessageToClient().equals("")) {
					src.getMessageToClient();
				}
				sleep(100);
			} catch (InterruptedException e) {
			}
			handler.post(new FinishThread());
		}
	}

	/**
	 * Posted as a Runnable, so it runs on the UI thread and closes the activity after showing the
	 * server reply.
	 */
	class FinishThread extends Thread {
		public void run() {
			if (progrDialog != null) {
				progrDialog.dismiss();
			}
			Toast.makeText(PollTabActivity.this, src.getMessageToClient(),
					Toast.LENGTH_LONG).show();
			PollTabActivity.this.finish();
		}
	}

}
