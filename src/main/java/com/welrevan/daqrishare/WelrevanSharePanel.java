package com.welrevan.daqrishare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;

import com.welrevan.daqriprint.WelrevanPrintManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to facilitate sharing, emailing, texting and printing in Unity Android Applications.
 */
public class WelrevanSharePanel {

	private AlertDialog myAlertDialog;
	private Activity unityActivity;

	public WelrevanSharePanel() {
		// Captured once at construction, and most methods keep using this activity even if
		// UnityPlayer.currentActivity changes later.
		unityActivity = UnityPlayer.currentActivity;
	}
	
	/**
	 * Sends an intent with a message to the Android package handling string sharing. 
	 * @param callbackTarget The object name in Unity the callback should be sent to. 
	 * @param callback The method the callback should be sent to. 
	 * @param subject The default subject for the message (if applicable). 
	 * @param message The message to send. 
	 * @param shareUrl The URL to be shared. 
	 * @param id Identifier for the callback. 
	 */
	public void createSharePanel(final String callbackTarget, final String callback, final String subject, final String message, 
			final String shareUrl, final int id) {
		// Intents and dialogs are started on the UI thread, so this method returns before the
		// chooser opens or the callback is sent.
		unityActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 Intent share = new Intent(Intent.ACTION_SEND);  
			     share.setType("text/plain"); 
			     // Add data to the intent
			     if (subject != null && !subject.isEmpty()) {
			    	 share.putExtra(Intent.EXTRA_SUBJECT, subject);
			     }
			     if (message != null && !message.isEmpty()) {
			    	 share.putExtra(Intent.EXTRA_TEXT, message);
			     }
			     if (shareUrl != null && !shareUrl.isEmpty()) {
			    	 // Both the message and the URL use EXTRA_TEXT, so when both are given the URL
			    	 // replaces the message.
			    	 share.putExtra(Intent.EXTRA_TEXT, shareUrl); 
			     }

			     Intent chooser = Intent.createChooser(share, "Share via");
			     UnityPlayer.currentActivity.startActivity(chooser); 

			     // Send message back to Unity to continue
			     UnityPlayer.UnitySendMessage(callbackTarget, callback, createJsonArrayForCallback("Share", String.valueOf(id))); 
			}
		});
		 
	}
	
	 // Return true if user's device can send emails.
	public boolean isEmailAvailable() {
		PackageManager packageManager = unityActivity.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, "abc@email.com");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Test");
		intent.putExtra(Intent.EXTRA_TEXT, "Text test");
	    // MATCH_DEFAULT_ONLY keeps only activities that startActivity could launch for this
	    // intent.
	    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return activities.size() > 0;
	}
	  
	// Return true if user's device can send text messages.
	public boolean isSMSAvailable() {
		PackageManager packageManager = unityActivity.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("sms_body", "test");
        intent.setType("vnd.android-dir/mms-sms");
	    // Uses the same action and type as sendSMS, so a true result means sendSMS should find a
	    // handler.
	    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return activities.size() > 0;
	}
	
	public boolean isPrintAvailable() {
	    // Android version needs to be KITKAT or higher
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	/**
	 * Sends an intent with a message to the Android package handling email dispatchment. 
	 * @param callbackTarget The object name in Unity the callback should be sent to. 
	 * @param callback The method the callback should be sent to. 
	 * @param dest The email address to send to. 
	 * @param subject Subject for email.
	 * @param body Contents of email.
	 * @param isHTML If true, interpret body as HTML.
	 * @param filePathToAttachment Path to file to be attached in email.
	 * 			If set, multi-part (image,video,text-file , etc.) message, otherwise, text/plain.
	 * @param attachmentMimeType Mime-type of file indicated by filePathToAttachment, used for determining appropriate message type.
	 */
	public void sendEmail(final String callbackTarget, final String callback, final String dest, 
			final String subject, final String body, final boolean isHTML, 
			final String filePathToAttachment, final String attachmentMimeType) {

		unityActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND); 
				// An empty or whitespace-only path counts as no attachment and sends text/plain.
				if (filePathToAttachment == null || filePathToAttachment.trim().equals("")) {
					intent.setType("text/plain");
				}
				else {
					intent.setType(attachmentMimeType);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePathToAttachment)));
				}
				// Mail apps read the recipients as a string array
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { dest });
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				// Html.fromHtml returns a Spanned, which is stored as a CharSequence extra instead
				// of a String.
				intent.putExtra(Intent.EXTRA_TEXT, isHTML ? Html.fromHtml(body) : body);
				try {
					unityActivity.startActivity(intent);

					// Send message back to Unity to continue
					UnityPlayer.UnitySendMessage(callbackTarget, callback, createJsonArrayForCallback("Email", "0"));
				} catch (ActivityNotFoundException e) {
					UnityPlayer.UnitySendMessage(callbackTarget, callback, "Cannot send email: " + e.getMessage()); 
				}
			}
		});
	}

	/**
	 * Prints out file of indicated imagePath. 
	 * @param imagePath The file path of the image to print
	 */
	public void printImage(final String imagePath) {
		unityActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Printing needs KITKAT or higher, otherwise tell the user
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					// Close any earlier dialog first, so at most one version dialog is held and
					// showing.
					if (myAlertDialog != null) {
						myAlertDialog.cancel();
						myAlertDialog = null;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(unityActivity);
					builder.setTitle("Higher Android Version Required");
					builder.setIcon(0);
					builder.setMessage("You require an device that supports Android version 4.4.2 or above");
					builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					myAlertDialog = builder.create();
					myAlertDialog.setCanceledOnTouchOutside(false);
					myAlertDialog.show();
				}
				else {
					// The image loads off the UI thread, as a URL needs the network. loadBitmap
					// returns null on any load or decode failure, and that null is passed on as is.
					new AsyncTask<Void, Void, Bitmap>() {
						@Override
						protected Bitmap doInBackground(Void... params) {
							return loadBitmap(imagePath);
						}

						@Override
						protected void onPostExecute(Bitmap bitmap) {
							WelrevanPrintManager.PrintImage(unityActivity, bitmap);
						}
					}.execute();
				}
			}
		});
	}

	/**
	 * Sends an intent with a message to the Android package handling SMS dispatchment. 
	 * @param callbackTarget The object name in Unity the callback should be sent to. 
	 * @param callback The method the callback should be sent to. 
	 * @param body Contents of text message.
	 */
	public void sendSMS(final String callbackTarget, final String callback, final String body) {
		unityActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.putExtra("sms_body", body); 
					intent.setType("vnd.android-dir/mms-sms");
					unityActivity.startActivity(intent);

					// Send message back to Unity to continue
					UnityPlayer.UnitySendMessage(callbackTarget, callback, createJsonArrayForCallback("Text", "0"));
				} catch (ActivityNotFoundException e) {
					// On failure the callback gets plain text rather than the JSON array, so the
					// Unity handler must tell the two shapes apart.
					UnityPlayer.UnitySendMessage(callbackTarget, callback, "Cannot send text: " + e.getMessage()); 
				}
			}
		});
		
	}

	// Compile provided parameters into JSON array for callback to Unity
	private String createJsonArrayForCallback(String action, String id) {
		// For example, ("Share", "3") gives ["Share", "3"].
		return "[\"" + action + "\", \"" + id + "\"]";
	}

	// Load bitmap from url or access local file and return
	private Bitmap loadBitmap(String imagePath) {
		Bitmap bm = null;
	    try
	    {
	    	// A scheme separator means the image is loaded from the network
	        if (imagePath.contains("://")) {
	        	// Load image from network
	            bm = BitmapFactory.decodeStream((InputStream) new URL(imagePath).getContent());
	        } else {
	        	// Load image from local file
	        	FileInputStream in = new FileInputStream(imagePath);
	        	bm = BitmapFactory.decodeStream(in);
	        	in.close();
	        }
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    return bm;
	}

	enum ShareOption {
		None(0), Facebook(1), Twitter(2), Email(4), Text(8), Print(16), Gallery(32), Pinterest(64);
		
		private int value; 
		
		ShareOption(int value) {
			this.value = value;
		}
		
		public boolean containsValue(int val){
			// Each option is a single bit, so a mask matches every option whose bit is set. None
			// is 0 and never matches.
			return (value & val) > 0; 
		}


		// Return list of ShareOptions described by bit-flags of val
		public static ShareOption[] getOptions(int val) {
			ArrayList<ShareOption> optionList = new ArrayList<ShareOption>(); 
			
			ShareOption[] options = ShareOption.values(); 
			for (int i = 0; i < options.length; i++) {
				if (options[i].containsValue(val)) {
					optionList.add(options[i]); 
				}
			}
			
			// Options come back in declaration order. For example, getOptions(5) gives [Facebook,
			// Email], and getOptions(0) gives an empty array.
			return optionList.toArray(new ShareOption[optionList.size()]);
		}
		
	} 
	
}
