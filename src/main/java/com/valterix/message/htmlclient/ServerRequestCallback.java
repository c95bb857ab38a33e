/*
 * Posts form-encoded requests to a listener endpoint and turns the server's reply into a result
 * code plus a short text for the user. Both checkNewMessage and sendMessage read the application
 * id, user name, fallback string and last message id from default shared preferences and post
 * them. Each then hands the response stream to initRespondSettings, which reads it as UTF-8 and
 * sets type, serverCallback and messageToClient. Any exception during a request is recorded as a
 * connection error, with serverCallback set to the stored fallback string. Results are kept in
 * instance fields, so callers read the getters after the blocking call returns.
 */
package com.valterix.message.htmlclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ServerRequestCallback {

	/**
	 * Result codes stored in type; callers compare getType() against these, for example
	 * TYPE_MESSAGE_SENT after a send.
	 */
	public static final int TYPE_CONNECTION_ERROR = 0;
	public static final int TYPE_SERVER_ERROR = 1;
	public static final int TYPE_NO_NEW_MESSAGES = 2;
	public static final int TYPE_MESSAGE_RECEIVED = 3;
	public static final int TYPE_MESSAGE_SENT = 4;

	/**
	 * Texts stored in messageToClient, which the activities show to the user in a toast.
	 */
	public static final String MESS_SERVER_ERROR = "Server Error";
	public static final String MESS_UNKNOWN_ERROR = "Unknown Error";
	public static final String MESS_CONN_ERROR = "Connection Error";
	public static final String MESS_NO_NEW = "No New Messages";
	public static final String MESS_RECEIVED = "Messages Received";
	public static final String MESS_SENT = "Message Sent";
	
	/**
	 * These markers are found with plain indexOf on the raw reply rather than by parsing XML, so
	 * only the first occurrence of each counts.
	 */
	private static final String SERVER_ERR_TAG_FROM = "<error>";
	private static final String SERVER_ERR_TAG_TO = "</error>";
	/**
	 * "<data tabs=" in the reply marks a well-formed answer; "<tab type=" inside it means at least
	 * one message came back.
	 */
	private static final String DATA_TABS = "<data tabs=";
	private static final String TAB_TYPE = "<tab type=";
	/**
	 * Request type that initRespondSettings treats as a poll for new messages; any other value is
	 * classified as a send.
	 */
	private static final String ZERO = "0";
	
	private static final String UTF_8 = "UTF-8";

	/**
	 * Response stream of the latest request; initRespondSettings closes it after reading, so it
	 * cannot be read a second time.
	 */
	private InputStream serverCallbackStream;
	
	/**
	 * Full text of the latest reply, or the stored fallback string after a connection error.
	 */
	private String serverCallback;
	
	private int type;
	
	private String messageToClient;

	/**
	 * Endpoint for both kinds of request, taken from the system property ars.listener.url when it
	 * is set, otherwise a built-in default.
	 */
	private static final String ARS_LISTENER_URL 
		= System.getProperty("ars.listener.url", "https://www.messenger.example/ars/listener");
	
	private static final String APPLICATION_ID = "applicationId"; 
	private static final String SENDER = "sender";
	private static final String RECEIVER = "receiver";
	private static final String TYPE = "type";
	private static final String LAST_MESSAGE = "lastMessage";
	private static final String BODY = "body";
	private static final String MULTI_CHOICE = "multiChoice";
	private static final String DROPDOWN = "dropdown";
	private static final String DROP_MESSAGE = "dropMessage";

	public int getType() {
		return type;
	}

	public void setType(int respondType) {
		this.type = respondType;
	}

	public InputStream getServerCallbackStream() {
		return serverCallbackStream;
	}

	public void setServerCallbackStream(InputStream respondStream) {
		this.serverCallbackStream = respondStream;
	}

	public String getServerCallback() {
		return serverCallback;
	}

	public void setServerCallback(String respondString) {
		this.serverCallback = respondString;
	}

	public String getMessageToClient() {
		return messageToClient;
	}

	public void setMessageToClient(String messageToClient) {
		this.messageToClient = messageToClient;
	}
	// Check up new messages
	public void checkNewMessage(Context context){
		// Missing preferences fall back to -1 for the application id, empty strings for the user
		// and fallback text, and 0 for the last message id; the request is still sent with these
		// values.
		SharedPreferences sett = PreferenceManager.getDefaultSharedPreferences(context);
		int applicatID = sett.getInt("applicationID_new", -1);
		String senderID = sett.getString("userName","");
		String replaceStr = sett.getString("replString", "");
		long lastMessage = sett.getLong("lastMessID", 0);
		myLog("Last Mess="+lastMessage);
		HttpClient httpclient = new DefaultHttpClient();  
		try {  
			HttpPost httpPost = new HttpPost(ARS_LISTENER_URL);

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

			nameValuePairs.add(new BasicNameValuePair(APPLICATION_ID, Integer.toString(applicatID)));
			nameValuePairs.add(new BasicNameValuePair(SENDER, senderID));
			// The form type is "request", but the reply is classified with ZERO below, so a poll
			// always ends as no-new or received, never as sent.
			nameValuePairs.add(new BasicNameValuePair(TYPE, "request"));
			nameValuePairs.add(new BasicNameValuePair(LAST_MESSAGE, Long.toString(lastMessage)));

			myLog(nameValuePairs.toString());
			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));

			HttpResponse response = httpclient.execute(httpPost);
			// Get content from respond
			serverCallbackStream = response.getEntity().getContent();
			
			// Reading or classifying the reply can throw IOException, which the catch below
			// records as a connection error.
			initRespondSettings(serverCallbackStream, ZERO);
		} catch (Exception e) {
			// Any exception lands here, including a failed read after initRespondSettings started,
			// so this overwrites whatever it had already set.
			type = TYPE_CONNECTION_ERROR;
			serverCallback = replaceStr;
			messageToClient = MESS_CONN_ERROR;	
		} finally {
			// A new client is built per call, and its connection manager is shut down on both
			// success and failure.
			httpclient.getConnectionManager().shutdown();
		}
	}
	// read server callback and init settings
	public void initRespondSettings(InputStream is, String typeReq) throws IOException{
		String respondString = "";
		if (is != null) { 
			Writer writer = new StringWriter();
			// Copies the reply in 1024-character chunks until read returns -1, so a reply of any
			// length is collected.
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(
						new InputStreamReader(is, UTF_8));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				// The stream is closed even if decoding or reading throws.
				is.close();    
			}
			respondString = writer.toString();
			// Get callback from server
			serverCallback = respondString;
			myLog("SERVER CALLBACK=" + serverCallback.trim());
			// Cleared first so text from an earlier request never carries over into this result.
			messageToClient = "";
			if (respondString.indexOf(DATA_TABS) < 0){
			 // server_error
				type = TYPE_SERVER_ERROR;
				int frIndex = respondString.indexOf(SERVER_ERR_TAG_FROM);
				if (frIndex < 0){
					messageToClient = MESS_UNKNOWN_ERROR;
				} else {
					// Example: for "<error>Bad id</error>", frIndex moves just past the opening
					// tag to 7 and toIndex is 13, giving "Bad id".
					frIndex += SERVER_ERR_TAG_FROM.length();
					int toIndex = respondString.indexOf(SERVER_ERR_TAG_TO);
					// A missing closing tag gives -1, and a closing tag placed before the opening
					// one gives a smaller index; either way the text runs to the end of the reply.
					if (toIndex < frIndex) toIndex = respondString.length();
					messageToClient = respondString.substring(frIndex,toIndex).trim();
					// check up message size
					if (messageToClient.length()>50){
						messageToClient = MESS_UNKNOWN_ERROR;
					}
				}
			} else {
				if (typeReq.trim().equals(ZERO)){
				// get response
					if (respondString.indexOf(TAB_TYPE) < 0 ){
					// No new messages
						type = TYPE_NO_NEW_MESSAGES;
						messageToClient = MESS_NO_NEW;
					} else {
					// Messages Received
						type = TYPE_MESSAGE_RECEIVED;
						messageToClient = MESS_RECEIVED;	
					}
				} else { // it was sent a Message
					// Messages Sent
					type = TYPE_MESSAGE_SENT;	
					messageToClient = MESS_SENT;
				} 
			}		
		}
		else {
			// A null stream is reported as a server error, not a connection error.
			type = TYPE_SERVER_ERROR;
			messageToClient = MESS_UNKNOWN_ERROR;
		}
		myLog("Mess to Client=" + messageToClient);	
	}
	
	
	// Send message to server
	public void sendMessage(Context context, String typ, String receiver, 
			String body, String multiChoice, String dropdown, String dropMessage){
		// Reads the same preferences with the same fallbacks as checkNewMessage, and adds the
		// caller's receiver, body and three choice fields to the form.
		SharedPreferences sett = PreferenceManager.getDefaultSharedPreferences(context);
		int applicatID = sett.getInt("applicationID_new", -1);
		String senderID = sett.getString("userName","");
		String replaceStr = sett.getString("replString", "");
		long lastMessage = sett.getLong("lastMessID", 0);
		HttpClient httpclient = new DefaultHttpClient();  
		try {  
			HttpPost httpPost = new HttpPost(ARS_LISTENER_URL);

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

			nameValuePairs.add(new BasicNameValuePair(APPLICATION_ID, Integer.toString(applicatID)));
			nameValuePairs.add(new BasicNameValuePair(SENDER, senderID));
			nameValuePairs.add(new BasicNameValuePair(TYPE, typ));
			nameValuePairs.add(new BasicNameValuePair(LAST_MESSAGE, Long.toString(lastMessage)));
			nameValuePairs.add(new BasicNameValuePair(RECEIVER, receiver));
			nameValuePairs.add(new BasicNameValuePair(BODY, body));
			nameValuePairs.add(new BasicNameValuePair(MULTI_CHOICE, multiChoice));
			nameValuePairs.add(new BasicNameValuePair(DROPDOWN, dropdown));
			nameValuePairs.add(new BasicNameValuePair(DROP_MESSAGE, dropMessage));

			myLog(nameValuePairs.toString());
			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));

			HttpResponse response = httpclient.execute(httpPost);
			// Get content from respond
			serverCallbackStream = response.getEntity().getContent();
			
			// typ is passed on as the request type, so any value other than "0" yields
			// TYPE_MESSAGE_SENT when the reply contains "<data tabs=".
			initRespondSettings(serverCallbackStream, typ);	
		} catch (Exception e) {
			// Same fallback as in checkNewMessage: connection error, with the stored replacement
			// string kept as the callback.
			type = TYPE_CONNECTION_ERROR;
			serverCallback = replaceStr;
			messageToClient = MESS_CONN_ERROR;	
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Logging hook with an empty body, so every myLog call in this class produces no output.
	 */
	void myLog(String msg) {
	}	
}
