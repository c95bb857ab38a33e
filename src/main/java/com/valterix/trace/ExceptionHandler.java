package com.valterix.trace;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Records error reports: each report is the stack trace, logged and written to a file of its own
 * in the files folder of the registered context.
 */
public final class ExceptionHandler implements UncaughtExceptionHandler
{
	private static final String TAG = "ExceptionHandler";
	private static File reportDir;
	private static ExceptionHandler installed;
	private final UncaughtExceptionHandler previous;

	private ExceptionHandler(UncaughtExceptionHandler previous)
	{
		this.previous = previous;
	}

	/**
	 * Keeps the context's files folder for the reports and installs, once, the default handler
	 * for uncaught exceptions.
	 */
	public static synchronized void register(Context context)
	{
		reportDir = context.getApplicationContext().getFilesDir();
		if (installed == null)
		{
			installed = new ExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
			Thread.setDefaultUncaughtExceptionHandler(installed);
		}
	}

	/**
	 * Records a report of an error that the program caught itself; it never throws.
	 */
	public static void submitInternalErrorReport(Throwable t)
	{
		try
		{
			record(t);
		}
		catch (Throwable ignored)
		{
			// a report that cannot be recorded is dropped
		}
	}

	public void uncaughtException(Thread thread, Throwable t)
	{
		submitInternalErrorReport(t);
		if (previous != null)
			previous.uncaughtException(thread, t);
	}

	private static synchronized void record(Throwable t) throws Exception
	{
		StringWriter trace = new StringWriter();
		(t == null ? new Throwable("no exception given") : t).printStackTrace(new PrintWriter(trace));
		Log.e(TAG, trace.toString());
		if (reportDir == null)
			return;
		File report = new File(reportDir, "error-" + System.currentTimeMillis() + "-" + System.nanoTime() + ".stacktrace");
		FileWriter out = new FileWriter(report);
		try
		{
			out.write(trace.toString());
		}
		finally
		{
			out.close();
		}
	}
}
