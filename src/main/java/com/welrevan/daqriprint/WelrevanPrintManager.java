/*
 * Prints a bitmap as a single photo page through Android's print framework. PrintImage hands the
 * framework an adapter, and the framework calls onLayout and then onWrite on it. onLayout records
 * the attributes the framework chose. onWrite uses those attributes to build a PDF page, draws the
 * bitmap scaled to fit the page's content area, and writes the PDF to the destination the
 * framework supplies.
 */
package com.welrevan.daqriprint;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class to print images through Android's print framework (KITKAT or higher).
 */
public class WelrevanPrintManager {

	/**
	 * Hands one photo print job of the bitmap to the print framework.
	 * @param activity The activity printing.
	 * @param bitmap The image to print, scaled to fit the page. If null, nothing is printed.
	 */
	public static void PrintImage(final Activity activity, final Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
		printManager.print("Image", new PrintDocumentAdapter() {
			// Shared between the callbacks: set by onLayout and read by onWrite, which the
			// framework calls only after a layout.
			private PrintAttributes attributes;

			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
					CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
				attributes = newAttributes;
				// One photo page
				PrintDocumentInfo info = new PrintDocumentInfo.Builder("image.pdf")
						.setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
						.setPageCount(1)
						.build();
				// Reports a content change only when the attributes differ; on the first layout
				// oldAttributes may be null, and equals(null) is false, so that call reports a
				// change.
				callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
			}

			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
					CancellationSignal cancellationSignal, WriteResultCallback callback) {
				// Page size and margins come from the attributes stored by the last layout.
				PrintedPdfDocument document = new PrintedPdfDocument(activity, attributes);
				try {
					PdfDocument.Page page = document.startPage(0);
					// The canvas starts at the content area's corner; scale to fit it, keeping proportions
					Rect content = page.getInfo().getContentRect();
					// The smaller ratio keeps the whole image on the page; for example, a 500x700
					// content area and a 1000x500 bitmap give min(0.5, 1.4) = 0.5, so the image is
					// drawn at 500x250 from the top-left corner.
					float scale = Math.min((float) content.width() / bitmap.getWidth(),
							(float) content.height() / bitmap.getHeight());
					Matrix matrix = new Matrix();
					matrix.setScale(scale, scale);
					page.getCanvas().drawBitmap(bitmap, matrix, null);
					document.finishPage(page);
					document.writeTo(new FileOutputStream(destination.getFileDescriptor()));
					// The document has exactly one page, so all pages are reported as written,
					// whatever ranges were asked for.
					callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
				} catch (IOException e) {
					callback.onWriteFailed(e.getMessage());
				} finally {
					// Closing in finally releases the document whether the write succeeded or
					// failed.
					document.close();
				}
			}
		}, null);
	}
}
