package com.fenvania.photocompress;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvania.photocompress.util.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows up to 14 previews of the original images as a grid three per row, from two Uri lists
 * passed in the launching Intent.
 */
public class AfterMultipleCompress extends Activity {
	public final String EXTRA_COMPRESSED_LIST = "compressed-list";
	public final String EXTRA_ORIGINAL_LIST = "original-list";
	LinearLayout imgContainer = null;
	ArrayList<Uri> originalFiles = null;
	ArrayList<Uri> compressedFiles = null;
	Utils util;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_after_multiple_compress);
		
		imgContainer = (LinearLayout) findViewById(R.id.imgs_container);
		originalFiles = getIntent().getParcelableArrayListExtra(EXTRA_ORIGINAL_LIST);
		compressedFiles = getIntent().getParcelableArrayListExtra(
				EXTRA_COMPRESSED_LIST);
		
		// Both lists are required; without either there is nothing to show, so the screen closes
		// at once.
		if (originalFiles == null || compressedFiles == null) {
			Toast t = Toast
					.makeText(this, "No Possible action available.", Toast.LENGTH_SHORT);
			t.show();
			finish();
			return;
		}
		util = new Utils(this);
		Display display = getWindowManager().getDefaultDisplay();
		Point scrSize = new Point();
	    display.getSize(scrSize);
		// Each preview is a square one third of the screen width, so three fit in a row.
		int dispWidth = scrSize.x/3;
		LinearLayout ll;
		LayoutParams lllp,ivlp;
		// the inner loop advances i, so the outer loop does not
		for (int i = 0; i < originalFiles.size();) {
			ll = new LinearLayout(this);
			lllp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(lllp);
			ivlp = new LayoutParams(dispWidth, dispWidth);
			ivlp.setMargins(1, 1, 1, 1);
			imgContainer.addView(ll);
			// j counts filled cells in this row; i keeps advancing past missing files, so a
			// missing file leaves no gap in the grid.
			for (int j = 1; j <= 3 && i < originalFiles.size(); i++,j++) {
				// get the path for uri supplied.
				File file = new File(util.getPathFromUri(originalFiles.get(i)));
				if (!file.exists()) {
					j--;
					continue;
				}
				ImageView iv = new ImageView(this);
				iv.setLayoutParams(ivlp);
				iv.setScaleType(ScaleType.CENTER_INSIDE);
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode only reads the image size, allocating no pixels, so the sample
				// size can be chosen before the real decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(),options);
				options.inJustDecodeBounds = false;
				options.inSampleSize = calculateInSampleSize(options, 100, 100);
				
				// fetch the image from the path as bitmap
				Bitmap preview = BitmapFactory.decodeFile(
					file.getAbsolutePath(),options);
				// set that bitmap as the image of the imageview
				iv.setImageBitmap(preview);
				ll.addView(iv);
				// With more than 15 originals, drawing stops after the first image drawn at index 13
				// or later (skipped files still count), and the cell after it shows how many remain,
				// e.g. 20 files gives "(+6 more)".
				if (originalFiles.size() > 15 && i >= 13) {
					// add a text view saying that more images are there in the queue
					TextView tv = new TextView(this);
					tv.setLayoutParams(ivlp);
					tv.setGravity(Gravity.CENTER);
					tv.setText("(+"+(originalFiles.size()-(i+1))+" more)");
					ll.addView(tv);
					return;
				}
			}
		}
	}
	
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		// Images no larger than 100x100 in both dimensions load at full size (sample size 1).
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height
					/ reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}
	public void replaceOriginal(View view) {
		// Opens the store page for this package name with "pro" appended; if the store app cannot
		// open it, the web page is tried instead.
		Uri uri = Uri.parse("market://details?id="
				+ getPackageName() + "pro");

		Intent playstoreIntent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(playstoreIntent);
		} catch (Exception e) {

			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ getPackageName() + "pro"));
			startActivity(i);
		}
		finish();
	}

	public void doNothing(View view) {
		finish();
	}
	
	
	
}
