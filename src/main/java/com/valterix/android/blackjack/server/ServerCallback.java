package com.valterix.android.blackjack.server;

import java.io.Serializable;

/**
 * A simple class to store the result of a URL call that is able to parse a
 * string into relevant fields.
 *
 *
 */
public final class ServerCallback implements Serializable
{
	private String rawResult;
	private boolean success = false;
	private int competitionId = -1;
	private String toastMsg;
	private long start;
	private long end;
	private String upcomingCaption;
	private String upcomingMsg;
	private String inProgRessCaption;
	private String inProgressMsg;
	private String downloadMsg;
	private String description;
	private String level;
	private String puzzle;

	public ServerCallback()
	{
	}

	/**
	 * Constructs a ServerCallback from a string that alludes to all its fields.
	 *
	 * @param response Derived from a webpage, this string identifies the
	 * 				   different fields of this class.
	 */
	public ServerCallback(String response)
	{
		// Fields are '|' separated in a fixed order: success, competition id, start offset, end
		// offset, captions, messages, description, level, puzzle. Missing trailing fields stay
		// unset, and a non-numeric id or time throws.
		String[] attributes = response.split("\\|");
		int cnt = attributes.length;
		int i = 0;

		//success
		if (cnt > i)
		{
			// parseBoolean gives true only for "true", ignoring case; anything else is false.
			success = Boolean.parseBoolean(attributes[i]);

			//error message
			if (cnt == 2)
			{
				if (attributes[1].equals("-1"))
					competitionId = -1;
				else
					toastMsg = attributes[1];
			}

			//every parameter after this in the string is optional
			//hence the following check
			else if (cnt > ++i)
			{
				//competition id
				competitionId = Integer.parseInt(attributes[i]);

				//start time
				if (cnt > ++i)
				{
					// Start and end arrive as millisecond offsets added to one shared "now". For
					// example, 60000 and 120000 give a window that opens in one minute and lasts
					// one minute.
					long now = System.currentTimeMillis();
					long startIn = Long.parseLong(attributes[i]);
					start = now + startIn;

					//end time
					if (cnt > ++i)
					{
						long endIn = Long.parseLong(attributes[i]);
						end = now + endIn;

						//upcoming comp caption
						if (cnt > ++i)
						{
							upcomingCaption = attributes[i];

							//upcoming comp msg
							if (cnt > ++i)
							{
								upcomingMsg = attributes[i];

								//in progress caption
								if (cnt > ++i)
								{
									inProgRessCaption = attributes[i];

									//in progress msg
									if (cnt > ++i)
									{
										inProgressMsg = attributes[i];

										//download level msg
										if (cnt > ++i)
										{
											downloadMsg = attributes[i];

											//comp description
											if (cnt > ++i)
											{
												description = attributes[i];

												//level index
												if (cnt > ++i)
												{
													level = attributes[i];

													//level puzzle
													if (cnt > ++i)
													{
														puzzle = attributes[i];
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public String getRawResult()
	{
		return rawResult;
	}

	public void setRawResult(String rawResult)
	{
		this.rawResult = rawResult;
	}

	public boolean isSuccess()
	{
		return success;
	}

	/**
	 * The id stays -1 unless a response of three or more fields carried one.
	 */
	public boolean isCompetition()
	{
		return (competitionId != -1);
	}

	public String getToastMsg()
	{
		return toastMsg;
	}

	public int getCompetitionId()
	{
		return competitionId;
	}

	public long getStart()
	{
		return start;
	}

	public long getEnd()
	{
		return end;
	}

	public String getUpcomingCaption()
	{
		return upcomingCaption;
	}

	public String getUpcomingMsg()
	{
		return upcomingMsg;
	}

	public String getInProgRessCaption()
	{
		return inProgRessCaption;
	}

	public String getInProgressMsg()
	{
		return inProgressMsg;
	}

	public String getDownloadMsg()
	{
		return downloadMsg;
	}

	public String getDescription()
	{
		return description;
	}

	public String getLevel()
	{
		return level;
	}

	public String getPuzzle()
	{
		return puzzle;
	}
}
