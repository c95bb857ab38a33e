/*
 * Lets the user write either a new message to a receiver they type in, or a reply to the receiver
 * passed in the intent, depending on the "isNew" extra. Each send button shows a progress dialog,
 * copies the text fields, and starts a LoadingThread that calls ServerRequestCallback.sendMessage
 * off the UI thread with type "friends". A Handler created on the UI thread then runs FinishThread
 * there, which dismisses the dialog, toasts the result text and closes the screen.
 */
package com.valterix.message.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valterix.message.htmlclient.ServerRequestCallback;

public class EnterMessageActivity extends Activity {

	String receiver; 
	boolean isNew;

	EditText editText;
	EditText editTextNew;
	EditText editReceiver;
	TextView topicView;

	ProgressDialog progrDialog;

	RelativeLayout rl;

	/**
	 * Holds the result of the send; FinishThread reads its messageToClient after the request
	 * completes.
	 */
	ServerRequestCallback src = new ServerRequestCallback();

	String body;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.enter_message);

		rl = (RelativeLayout) findViewById(R.id.mess_layout);

		topicView = (TextView) findViewById(R.id.mess_topic);
		editTextNew = (EditText) findViewById(R.id.mess_edittext_new);
		editText = (EditText) findViewById(R.id.mess_edittext);
		editReceiver = (EditText) findViewById(R.id.mess_editreceiver);

		// The receiver from the intent is used only in reply mode; in new-message mode the send
		// click overwrites it with the typed receiver.
		receiver = getIntent().getStringExtra("com.valterix.tabs.receiver");
		isNew = getIntent().getBooleanExtra("com.valterix.tabs.isNew", false);

		Button sendButtonNew = (Button) findViewById(R.id.mess_send_new);
		sendButtonNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				progrDialog = ProgressDialog.show(EnterMessageActivity.this, "", "Sending", true);

				// In new-message mode both receiver and body come from the editable fields at
				// click time.
				receiver = editReceiver.getText().toString();
				body = editTextNew.getText().toString();

				// Created inside the click handler, which runs on the UI thread, so its posts also
				// run on the UI thread.
				Handler handler = new Handler();

				LoadingThread loadingThread = new LoadingThread(handler);
				loadingThread.start();
			}
		});

		Button sendButton = (Button) findViewById(R.id.mess_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				progrDialog = ProgressDialog.show(EnterMessageActivity.this, "", "Sending", true);

				body = editText.getText().toString();

				Handler handler = new Handler();

				LoadingThread loadingThread = new LoadingThread(handler);
				loadingThread.start();
			}
		});
		// Both modes share one layout, so the controls the current mode does not use are removed
		// from the container rather than hidden.
		if (isNew){
			topicView.setText("Compose Message");
			rl.removeView(sendButton);
			rl.removeView(editText);
		}
		else {
			topicView.setText("TO: "+receiver);
			rl.removeView(sendButtonNew);
			rl.removeView(editTextNew);
			rl.removeView(editReceiver);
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
				src.sendMessage(EnterMessageActivity.this, "friends", receiver, 
						body, "", "", "");
				// The only source of InterruptedException is this pause; an interrupt skips the
				// rest of the try block, but the finish step is still posted.
				sleep(100);
			} catch (InterruptedException e) {
			}
			// FinishThread is used here only as a Runnable: post runs its run method on the
			// handler's thread, and no new thread is started.
			handler.post(new FinishThread());
		}
	}

	// Thread which stop load dialog
	class FinishThread extends Thread{

		/**
		 * Runs on the UI thread, so the dialog, toast and finish calls are made from the correct
		 * thread.
		 */
		public void run() {
			if (progrDialog != null) {
				progrDialog.dismiss();
			}
			Toast.makeText(EnterMessageActivity.this, 
					src.getMessageToClient(), Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
