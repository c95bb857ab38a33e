/*
 * Holds one message's values, each set once by the constructor and returned unchanged by its
 * getter, with no checks or defaults. It implements Serializable with a fixed serialVersionUID, so
 * whole messages can be written out and read back inside serialized data such as a TabElement.
 */
package com.valterix.message.data;

import java.io.Serializable;

/**
 * One message from the message server, as received and as stored.
 */
public class Message implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final long id;
	final String type;
	private final String date;
	private final long expired;
	private final String sender;
	private final String body;
	private final String html;
	private final String multiChoice;
	private final String dropDown;

	/**
	 * The nine values are kept in the order given. date is held as text while expired is a long,
	 * and any string may be null because nothing is checked.
	 */
	public Message(long id, String type, String date, long expired, String sender, String body,
			String html, String multiChoice, String dropDown)
	{
		this.id = id;
		this.type = type;
		this.date = date;
		this.expired = expired;
		this.sender = sender;
		this.body = body;
		this.html = html;
		this.multiChoice = multiChoice;
		this.dropDown = dropDown;
	}

	public long getId()
	{
		return id;
	}

	public String getType()
	{
		return type;
	}

	public String getDate()
	{
		return date;
	}

	public long getExpired()
	{
		return expired;
	}

	public String getSender()
	{
		return sender;
	}

	public String getBody()
	{
		return body;
	}

	public String getHtmlCode()
	{
		return html;
	}

	public String getMultiChoice()
	{
		return multiChoice;
	}

	public String getDropDown()
	{
		return dropDown;
	}
}
