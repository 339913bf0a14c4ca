/*
 * Sends caught exceptions to the app's analytics tracker as exception hits. Each hit's description
 * is the exception message followed by the full stack trace. reportException marks hits fatal, and
 * reportExceptionWithFatal lets the caller choose.
 */
package com.obmetra.news.tech.ads;

import android.content.Context;

import com.obmetra.news.tech.Application;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorReporter {

	private static Application application;

	public static void reportException(Exception exception, Context context) {
		reportExceptionWithFatal(exception, context, true);
	}

	public static void reportExceptionWithFatal(Exception exception, Context context, boolean fatal) {
		try {

			// The Application is cached from the first non-null context. Until then, calls with a
			// null context send nothing.
			if (application == null && context != null) {
				application = (Application) context.getApplicationContext();
			}

			if (application != null) {
				com.google.android.gms.analytics.Tracker tracker = application.getTracker();

				com.google.android.gms.analytics.HitBuilders.ExceptionBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.ExceptionBuilder();
				eventBuilder.setDescription(exception.getMessage() + "\n" + getStackTraceString(exception));
				eventBuilder.setFatal(fatal);
				tracker.send(eventBuilder.build());

			}
		} catch (Exception e) {
			// Failures while reporting are only printed, never rethrown.
			e.printStackTrace();
		}
	}

	public static String getStackTraceString(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

}
