/*
 * Runs one HTTP GET or POST on its own thread, reads the whole response body and returns the
 * outcome to the caller's Handler as a Message whose bundle holds a serializable "result". With
 * the plain constructor the trimmed body is parsed into a new ServerCallback. With the callback
 * constructor the trimmed body is stored unparsed on the caller's ServerCallback, and that object
 * is sent back. Progress text for the optional dialog is posted through the same handler. Any
 * throwable replaces the result with a failure value. Callers run it with start().
 */
package com.valterix.android.blackjack.server;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class AsyncHttpRequest extends Thread
{
	private String url;
	private byte[] data;
	private Handler handler;
	private boolean isPOST;
	private ProgressDialog dialog;
	/**
	 * When non-null, the body is stored raw on this object instead of parsed, and this object
	 * becomes the result.
	 */
	private ServerCallback rawSC;

	/**
	 * Constructor for doing just raw http requests.
	 *
	 */
	public AsyncHttpRequest(String url, Handler handler, String data,
			boolean isPOST, ProgressDialog dialog, ServerCallback sc)
	{
		// Chains to the general constructor, so the only extra step is remembering the caller's
		// callback.
		this(url, handler, data, isPOST, dialog);
		rawSC = sc;
	}

	/**
	 * Constructor for doing any http requests.
	 *
	 */
	public AsyncHttpRequest(String url,  Handler handler, String data,
			boolean isPOST, ProgressDialog dialog)
	{
		this.url = url;
		this.handler = handler;
		this.isPOST = isPOST;
		this.dialog = dialog;

		//data may be null for a GET call
		if (data != null)
			this.data = data.getBytes();
	}

	public void run()
	{
		Bundle bundle = new Bundle();
		Message msg = null;
		ServerCallback sc = null;

    	if (handler != null)
    		msg = handler.obtainMessage();

    	// Preloads the failure result; "false|Unable to connect" splits into two fields, so
    	// ServerCallback reads success as false and the toast as "Unable to connect".
    	if (rawSC == null)
    		sc = new ServerCallback("false|Unable to connect");
    	else
    		rawSC.setRawResult("false\ndummy");

   		//initialize connection
		HttpURLConnection conn = null;
		try
		{
			// Dialog text is changed inside a Runnable posted to the handler, so it runs on the
			// handler's thread rather than on this worker thread.
			if (dialog != null)
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
			       		dialog.setMessage("connecting...");
					}
				});

			//initialize connection
	        conn = (HttpURLConnection)(new URL(url)
	        											.openConnection());

	    	// Ten seconds, in milliseconds, for establishing the connection.
	    	conn.setConnectTimeout(10*1000);
	        conn.setRequestMethod((isPOST) ? "POST" : "GET");
	        conn.setDoInput(true);
	        conn.setDoOutput(isPOST);
			conn.connect();

			//send data
			if (dialog != null)
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
			       		dialog.setMessage("sending...");
					}
				});

	        if (data != null)
	        {
		        OutputStream out = conn.getOutputStream();
		        out.write(data);
		        out.flush();
		        out.close();
	        }

	        //get data
	        BufferedReader in = new BufferedReader(new InputStreamReader
	        										(conn.getInputStream()));

			if (dialog != null)
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
			       		dialog.setMessage("receiving...");
					}
				});

	        String temp;
	        StringBuilder result = new StringBuilder();

        	// readLine drops line terminators, so each line gets '\n' added back; trim then
        	// removes the final one, turning "true|5\n" into "true|5".
        	while((temp = in.readLine()) != null)
        		result.append(temp).append('\n');
        	in.close();

        	if (rawSC == null)
        		sc = new ServerCallback(result.toString().trim());
        	else
        		rawSC.setRawResult(result.toString().trim());

	        //a failed disconnect keeps the result, only errors reset it
	        try
	        {
	        	conn.disconnect();
	        }
	        catch (Exception e) {/*do nothing*/}
		}
		catch (Throwable th)
		{
			// Parse errors thrown by the ServerCallback constructor inside the try also land here
			// and become the failure result.
			if (conn != null)
				conn.disconnect();
	    	if (rawSC == null)
    			sc = new ServerCallback("false|Unable to connect");
	    	else
	    		rawSC.setRawResult("false\ndummy");
		}

		// With no handler the result is built but never delivered.
		if (handler != null)
		{
			if (rawSC == null)
	    		bundle.putSerializable("result", sc);
			else
				bundle.putSerializable("result", rawSC);

	    	msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
