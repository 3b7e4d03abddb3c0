/*
 * Helpers that write real JPEG files of seeded random noise, add EXIF tags to them, read back
 * their pixel size, build URI lists and tap options menu items.
 */
package com.fenvania.photocompress;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v7.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

/** Writes real JPEG files of noise for the tests and reads back their sizes; taps menu items. */
class Photos {
	static File jpeg(File dir, String name, int width, int height) throws Exception {
		int[] pixels = new int[width * height];
		// The seed depends only on the size, so two photos of the same size get the same pixels.
		// Noise compresses poorly, so a low-quality rewrite shrinks the file by the wide margins
		// the tests assert.
		Random random = new Random(width * 31 + height);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f;
	}

	static File jpegWithExif(File dir, String name, int width, int height, String... tags) throws Exception {
		File f = jpeg(dir, name, width, height);
		ExifInterface exif = new ExifInterface(f.getPath());
		// Tags come as name and value pairs. An odd count makes tags[i + 1] run past the end of
		// the array.
		for (int i = 0; i < tags.length; i += 2)
			exif.setAttribute(tags[i], tags[i + 1]);
		exif.saveAttributes();
		return f;
	}

	static String size(File f) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only the header is read to fill outWidth and outHeight, and
		// no bitmap is allocated.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		return o.outWidth + "x" + o.outHeight;
	}

	static ArrayList<Uri> uris(File... files) {
		ArrayList<Uri> list = new ArrayList<>();
		for (File f : files)
			list.add(Uri.fromFile(f));
		return list;
	}

	/** Taps an item of the screen's options menu, inflated from its menu resource, and returns what it started. */
	static Intent tapMenuItem(Activity screen, int index) {
		// The screen's own onCreateOptionsMenu fills a MenuBuilder, and the item at the index is
		// then performed. The method returns the next intent the screen started, or null if it
		// started none.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		menu.performItemAction(menu.getItem(index), 0);
		return shadowOf(screen).getNextStartedActivity();
	}
}
