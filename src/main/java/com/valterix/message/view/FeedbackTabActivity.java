/*
 * Shows the first message of a feedback tab, passed in as a TabElement, and lets the user answer
 * with a choice from a comma-separated dropdown plus optional text. onStart rebuilds the layout,
 * removes every header, body, web or spinner view whose data is empty, and wires the delete and
 * send buttons. Sending runs sendMessage on a LoadingThread with the tab type as the request type.
 * When the result is a sent message, it deletes the local message. It then posts FinishThread to
 * dismiss the progress dialog, toast the result and finish. Creating the activity clears the
 * "feedback_newMess" flag that CreateTabsActivity uses to pick the tab icon.
 */
package com.valterix.message.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valterix.message.data.Message;
import com.valterix.message.data.MessageDataSetter;
import com.valterix.message.data.TabElement;
import com.valterix.message.htmlclient.ServerRequestCallback;

public class FeedbackTabActivity extends Activity {

	private static final String TAG = "FeedbackTabActivity";

	private RelativeLayout mainContainer;
	private LinearLayout topContainer;
	private RelativeLayout frameTop;
	private TextView sender;
	private TextView date;
	private TextView body;
	private Spinner dropChoice;
	private EditText dropMessage;
	private LinearLayout bottomContainer;
	private Button sendButt;
	private WebView web;
	private ImageButton delButton;

	ProgressDialog progrDialog;

	private TabElement tab;
	long messID;
	// current Message that is shown
	Message message; 

	ServerRequestCallback src = new ServerRequestCallback();

	/**
	 * Values sent with the reply. chs stays empty in this code; dropDownString and dropMessString
	 * are filled in the send click and read by LoadingThread.
	 */
	String chs ="";
	String dropDownString = "";
	String dropMessString = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor settEditor = settings.edit();
		// Opening the tab marks its messages as seen, so the next tab rebuild shows the plain
		// feedback icon.
		settEditor.putBoolean("feedback".concat("_newMess"), false);
		settEditor.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The layout is inflated again on every start, so all view fields are looked up fresh and
		// removals from an earlier start are undone.
		setContentView(R.layout.tab_feedback);
		
		mainContainer = (RelativeLayout) findViewById(R.id.feedback_main_container);
		topContainer = (LinearLayout) findViewById(R.id.feedback_top_container);
		frameTop = (RelativeLayout) findViewById(R.id.feedback_top_frame);
		sender = (TextView) findViewById(R.id.feedback_from);
		date = (TextView) findViewById(R.id.feedback_date);
		web = (WebView) findViewById(R.id.feedback_web);
		body = (TextView) findViewById(R.id.feedback_body);
		dropChoice = (Spinner) findViewById(R.id.feedback_dropDown);
		bottomContainer = (LinearLayout) findViewById(R.id.feedback_bottom_container);
		sendButt = (Button) findViewById(R.id.feedback_send);

		tab = (TabElement) getIntent().getSerializableExtra("com.valterix.tabs.tabElement");

		// Relies on a non-empty message list, because get(0) throws on an empty one;
		// CreateTabsActivity only creates feedback tabs whose list is non-empty.
		if (tab.getMessage() != null &&
				tab.getMessage().get(0) != null){
			message = tab.getMessage().get(0);
		} else {
			message = null;
		}

		delButton = (ImageButton) findViewById(R.id.feedback_delete);
		delButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				topContainer.removeAllViews();
				bottomContainer.removeAllViews();
				// Clears the screen and removes every stored message of this tab's lowercased
				// type; the activity stays open.
				MessageDataSetter.deleteAllMessage(tab.getType().toLowerCase());
			}
		});

		// Content is rendered only for a feedback-type tab with a message; otherwise the else
		// branch empties both containers.
		if (message != null && 
				tab.getType().toLowerCase().equals("feedback")){

			//Header
			if (!(message.getSender() == null || message.getSender().equals("")) || 
					!(message.getDate() == null || message.getDate().equals(""))){

				if (message.getSender() != null && !message.getSender().equals("")){
					sender.setText(message.getSender());
				} else {
					frameTop.removeView(sender);
				}
				if (message.getDate() != null && !message.getDate().equals("")){
					date.setText(message.getDate());
				} else {
					frameTop.removeView(date);
				}
			} else {
				topContainer.removeView(frameTop);
			}

			// Body message
			String textStr = message.getBody();
			if (textStr == null || textStr.equals("")){
				topContainer.removeView(body);
			} else {
				body.setText(textStr);
				// Web addresses and email addresses in the body become clickable links.
				Linkify.addLinks(body, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			}
			// WEB field
			String webStr = message.getHtmlCode();

			if (webStr == null || webStr.equals("")){
				topContainer.removeView(web);
			} else {
				web.getSettings().setJavaScriptEnabled(true);
				web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				// The message's HTML is rendered directly, with JavaScript on and the cache
				// bypassed.
				web.loadData(webStr, "text/html", "utf-8");  
			} 

			// spinner
			String dropDownStr = message.getDropDown();
			if (dropDownStr == null || dropDownStr.equals("")){
				topContainer.removeView(dropChoice);				
			} else {
				// Example: "Yes,No,Maybe" gives three entries. A single entry of "null", in any
				// case, removes the spinner; any other single entry is shown but disabled, since
				// there is nothing to choose.
				String[] dropDownArray = dropDownStr.split(",");
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, dropDownArray);
				adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				dropChoice.setAdapter(adapter);
				if (dropDownArray.length == 1){
					if (dropDownArray[0].equalsIgnoreCase("null")){
						topContainer.removeView(dropChoice);
					} else {
						dropChoice.setEnabled(false);
					}	
				}
				// The free-text box is created only when a dropdown string exists, so dropMessage
				// stays null otherwise.
				dropMessage = new EditText(this);
				dropMessage.setHint("Type here");
				dropMessage.setLines(2);
				dropMessage.setGravity(Gravity.TOP);
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				topContainer.addView(dropMessage, params);
			}

			messID = message.getId();

			// click send button
			sendButt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					progrDialog = ProgressDialog.show(FeedbackTabActivity.this, "", "Sending", true);

					// When no dropdown string was given, the spinner has no adapter and its
					// selected item is null, so dropMessage is only read when it was created.
					if (dropChoice != null && dropChoice.getSelectedItem() != null){
						dropDownString = dropChoice.getSelectedItem().toString();
						// Empty text leaves dropMessString at its previous value, which is empty
						// unless an earlier send set it.
						if (!dropMessage.getText().toString().equals("")){
							dropMessString = dropMessage.getText().toString();
						} 
					} 

					Handler handler = new Handler();

					LoadingThread loadingThread = new LoadingThread(handler);
					loadingThread.start();

					// delete and invalidate all views
					topContainer.removeAllViews();
					bottomContainer.removeAllViews();

				}
			});

		} else {
			topContainer.removeAllViews();
			bottomContainer.removeAllViews();
			return;
		}

	}

	// Thread for send message
	class LoadingThread extends Thread {

		Handler handler;

		public LoadingThread(Handler handler) {
			this.handler = handler;
		}

		public void run() {
			try {

				// Receiver and body are sent empty, and the tab type serves as the request type,
				// so a reply containing "<data tabs=" is classified as sent.
				src.sendMessage(FeedbackTabActivity.this, tab.getType(), "", "", 
						chs, dropDownString, dropMessString);

				if (src.getType() == ServerRequestCallback.TYPE_MESSAGE_SENT) {
					// delete the sent message
					MessageDataSetter.deleteMessage(messID);
				} else {
					if (!src.getMessageToClient().equals("")){
						src.getMessageToClient();
					}
				}
				sleep(100);
			} catch (InterruptedException e) {

			}
			handler.post(new FinishThread());
		}
	}

	// Thread which stop load dialog
	class FinishThread extends Thread{

		/**
		 * Runs on the UI thread through the handler, then closes the activity whatever the result
		 * was.
		 */
		public void run() {
			if (progrDialog != null) {
				progrDialog.dismiss();
			}
			Toast.makeText(FeedbackTabActivity.this, 
					src.getMessageToClient(), Toast.LENGTH_LONG).show();
				finish();
		}
	}

}
