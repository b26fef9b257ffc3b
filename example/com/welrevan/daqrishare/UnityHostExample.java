/*
 * Runs the share plug-in once in a Robolectric activity, the way a Unity host would, and prints
 * what happens. Arguments come from system properties, and a missing property becomes an empty
 * string. The calls run in order: the availability checks, then share, email and text, then print.
 * After that it drains and prints every intent the activity started, along with any intent a
 * chooser wraps. Printing only reaches the print framework after the executor override and the
 * idle of the main looper.
 */
package com.welrevan.daqrishare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

/**
 * Does Unity's part for the plug-in under Robolectric, with the values given as -D properties
 * (see README.md), and prints what came back. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		// Sends Android log output to the console, next to the printed callbacks.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// As Unity's activity does
		UnityPlayer.currentActivity = activity;
		WelrevanSharePanel panel = new WelrevanSharePanel();

		System.out.println("Email available: " + panel.isEmailAvailable());
		System.out.println("Text available: " + panel.isSMSAvailable());
		System.out.println("Print available: " + panel.isPrintAvailable());
		// The id property defaults to "0"; a value that is not a number throws
		// NumberFormatException before any share happens.
		panel.createSharePanel("SharePanel", "OnShared", arg("subject"), arg("message"), arg("url"),
				Integer.parseInt(System.getProperty("id", "0")));
		// Boolean.parseBoolean is true only for "true" in any case, so an absent html property
		// gives false.
		panel.sendEmail("SharePanel", "OnEmailed", arg("to"), arg("subject"), arg("message"),
				Boolean.parseBoolean(arg("html")), arg("attachment"), arg("mime"));
		panel.sendSMS("SharePanel", "OnTexted", arg("message"));
		// Load the image at once, to print it when the UI thread idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		panel.printImage(arg("image"));
		// Runs the tasks posted to the UI thread, which includes the print step queued by
		// printImage.
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent;
		// Each call removes and returns the next started intent, so every intent prints once,
		// oldest first, and the loop ends on null.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			describe("Started: ", intent);
		}
		// The options property is a bit mask; for example, 5 prints Facebook and Email.
		System.out.println("Share options: " + Arrays.toString(
				WelrevanSharePanel.ShareOption.getOptions(Integer.parseInt(System.getProperty("options", "0")))));
	}

	private static String arg(String name) {
		return System.getProperty(name, "");
	}

	// Print an intent with its extras, and the one a chooser wraps
	private static void describe(String label, Intent intent) {
		System.out.println(label + intent.getAction() + " " + intent.getType() + " " + intent.getExtras());
		// Null when the intent wraps nothing, which ends the recursion.
		Intent wrapped = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (wrapped != null) {
			describe("  wrapping: ", wrapped);
		}
	}
}
