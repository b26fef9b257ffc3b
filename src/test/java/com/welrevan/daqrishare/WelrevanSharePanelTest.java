/*
 * Checks WelrevanSharePanel under Robolectric. Each test gets a fresh activity, which the panel
 * reaches through UnityPlayer.currentActivity. Standard output is captured, because the
 * UnityPlayer stub prints every callback there. Intents the panel starts are read back from the
 * activity's shadow. Print requests go to a shadow PrintManager that only records the adapters.
 * Image loading runs inline on the calling thread, and idling the main looper then runs the print
 * step.
 */
package com.welrevan.daqrishare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.welrevan.daqrishare.WelrevanSharePanel.ShareOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WelrevanSharePanelTest.ShadowSpooler.class)
public class WelrevanSharePanelTest {

	// Stands in for the print spooler, which Robolectric lacks: keeps the jobs handed to it
	@Implements(PrintManager.class)
	public static class ShadowSpooler {
		/**
		 * Static, so it survives across tests; setUp clears it before each one.
		 */
		static final List<PrintDocumentAdapter> jobs = new ArrayList<PrintDocumentAdapter>();

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
			jobs.add(adapter);
			// The spooler creates no print job, so callers get null back.
			return null;
		}
	}

	/**
	 * Collects the callback lines that the stub UnityPlayer prints.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * The real stdout, captured at construction and restored in tearDown so later output reaches
	 * the console.
	 */
	private final PrintStream stdout = System.out;
	private Activity activity;
	private WelrevanSharePanel panel;

	@Before
	public void setUp() {
		// Autoflush is on, so every callback line is in out as soon as it is printed.
		System.setOut(new PrintStream(out, true));
		ShadowSpooler.jobs.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		panel = new WelrevanSharePanel();
		// Images load at once; the UI thread prints them when its looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	/**
	 * Removes and returns the next intent the activity started, or null if none is left.
	 */
	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void shareOpensChooserAndCallsBack() {
		// When a URL is given it becomes the text, replacing the message, and the callback carries
		// ["Share", "7"].
		panel.createSharePanel("Unity", "Done", "Hi", "Look", "https://x.org", 7);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Hi", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://x.org", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Unity.Done([\"Share\", \"7\"])", out.toString().trim());

		// An empty subject leaves out the subject extra, and with no URL the message becomes the
		// text.
		panel.createSharePanel("Unity", "Done", "", "Look", "", 8);
		share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertFalse(share.hasExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void emailAndTextAvailableOnceAnAppHandlesThem() {
		// Robolectric's package manager resolves nothing by default, so both checks start out
		// false.
		assertFalse(panel.isEmailAvailable());
		assertFalse(panel.isSMSAvailable());
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		// Email depends only on an app handling ACTION_SEND text/plain, so text stays unavailable
		// until the mms-sms VIEW intent resolves.
		packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), new ResolveInfo());
		assertTrue(panel.isEmailAvailable());
		assertFalse(panel.isSMSAvailable());
		packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms"), new ResolveInfo());
		assertTrue(panel.isSMSAvailable());
	}

	@Test
	public void emailSendsIntentWithOrWithoutAttachmentOrReportsNoApp() {
		// An attachment of only a space counts as none, and html=true turns the body into a
		// Spanned whose "Bold" (4 characters) carries one style span.
		panel.sendEmail("Unity", "Done", "a@b.c", "Hi", "<b>Bold</b>", true, " ", "image/png");
		Intent mail = started();
		assertEquals("text/plain", mail.getType());
		assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
		assertArrayEquals(new String[] { "a@b.c" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Spanned body = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertEquals("Bold", body.toString());
		assertEquals(1, body.getSpans(0, 4, StyleSpan.class).length);
		assertEquals("Unity.Done([\"Email\", \"0\"])", out.toString().trim());

		panel.sendEmail("Unity", "Done", "a@b.c", "Hi", "<b>Bold</b>", false, "/sdcard/a.png", "image/png");
		mail = started();
		assertEquals("image/png", mail.getType());
		assertEquals(Uri.parse("file:///sdcard/a.png"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("<b>Bold</b>", mail.getStringExtra(Intent.EXTRA_TEXT));

		// From here on, starting an activity that nothing resolves throws, so the panel must
		// report the failure through the callback instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		panel.sendEmail("Unity", "Done", "a@b.c", "Hi", "Body", false, "", "");
		assertTrue(out.toString().contains("\nUnity.Done(Cannot send email: "));
	}

	@Test
	public void textSendsIntentOrReportsNoApp() {
		panel.sendSMS("Unity", "Done", "Hello");
		Intent sms = started();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("Hello", sms.getStringExtra("sms_body"));
		assertEquals("Unity.Done([\"Text\", \"0\"])", out.toString().trim());

		shadowOf(activity.getApplication()).checkActivities(true);
		panel.sendSMS("Unity", "Done", "Hello");
		assertTrue(out.toString().contains("\nUnity.Done(Cannot send text: "));
	}

	@Test
	public void shareOptionsDecodeBitFlagsInOrder() {
		// The bits of 5 are those of Facebook and Email, and they come back in that order; 0 gives
		// an empty array.
		assertArrayEquals(new ShareOption[] { ShareOption.Facebook, ShareOption.Email }, ShareOption.getOptions(5));
		assertEquals(0, ShareOption.getOptions(0).length);
	}

	private static byte[] png() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A blank 4x2 bitmap encoded as PNG, giving bytes an image decoder accepts.
		Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
		return bytes.toByteArray();
	}

	// The one job handed to the spooler lays out one photo page
	private static void assertOnePhotoPageJob() {
		// Lets the UI thread run the print step that printImage posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowSpooler.jobs.size());
		final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
		// A null old attribute set stands for a first layout; the one-element array lets the
		// anonymous callback hand the info out.
		ShadowSpooler.jobs.get(0).onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
				new PrintDocumentAdapter.LayoutResultCallback() {
					@Override
					public void onLayoutFinished(PrintDocumentInfo layout, boolean changed) {
						info[0] = layout;
					}
				}, null);
		assertEquals(1, info[0].getPageCount());
		assertEquals(PrintDocumentInfo.CONTENT_TYPE_PHOTO, info[0].getContentType());
	}

	@Test
	public void printsLocalImageButNoMissingOne() throws Exception {
		assertTrue(panel.isPrintAvailable());
		// A missing file must produce no job, even after the looper idles.
		panel.printImage("/no/such/image.png");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowSpooler.jobs.isEmpty());
		File image = File.createTempFile("image", ".png");
		image.deleteOnExit();
		try (FileOutputStream file = new FileOutputStream(image)) {
			file.write(png());
		}
		panel.printImage(image.getPath());
		assertOnePhotoPageJob();
	}

	@Test
	public void printsImageFromUrl() throws Exception {
		final byte[] png = png();
		// Port 0 asks the system for a free port on loopback.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Not image/*: the desktop JVM would hand back an image producer, not a stream
			exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			panel.printImage("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/image.png");
		} finally {
			// Stopping right after the call is enough, because the overridden executor finishes
			// the download inside printImage.
			server.stop(0);
		}
		assertOnePhotoPageJob();
	}

	@Test
	public void belowKitKatShowsOneVersionDialog() {
		// SDK level 18 is just below KitKat, the first level the print framework supports.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
		assertFalse(panel.isPrintAvailable());
		panel.printImage("/no/such/image.png");
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Higher Android Version Required", shadowOf(first).getTitle());
		assertEquals("You require an device that supports Android version 4.4.2 or above", shadowOf(first).getMessage());
		// A second call dismisses the first dialog and shows a new one, so only one dialog is
		// showing at a time.
		panel.printImage("/no/such/image.png");
		assertFalse(first.isShowing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(ShadowSpooler.jobs.isEmpty());
	}
}
