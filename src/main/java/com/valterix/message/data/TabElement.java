/*
 * Pairs a type string with its list of messages. The constructor keeps the very list it is given
 * and getMessage returns that same list, so later changes to it show through the element.
 */
package com.valterix.message.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The messages of one type, shown together in one tab.
 */
public class TabElement implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final String type;
	private final ArrayList<Message> messages;

	public TabElement(String type, ArrayList<Message> messages)
	{
		this.type = type;
		this.messages = messages;
	}

	public String getType()
	{
		return type;
	}

	public ArrayList<Message> getMessage()
	{
		return messages;
	}
}
