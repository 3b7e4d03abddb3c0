/*
 * Tests of Utils built on a bare Activity. They cover the temp file (plain copy, upright rotation,
 * the changed marker, deletion and rename into the working directory), EXIF copying, resolving
 * URIs to paths through a test content provider, collision-free output names, MIME types,
 * timestamps and parent paths.
 */
package com.fenvania.photocompress;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;

import com.fenvania.photocompress.util.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Utils util;

	@Before
	public void setUp() {
		// Each test gets a fresh Utils. The temp file and working directory still sit at fixed
		// places that all Utils instances use.
		util = new Utils(Robolectric.buildActivity(Activity.class).create().get());
	}

	/** A media provider whose DATA column gives a path under /sdcard/DCIM. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] {"/sdcard/DCIM/" + uri.getLastPathSegment()});
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	File photo(String name, int width, int height, String orientation) throws Exception {
		return Photos.jpegWithExif(tmp.getRoot(), name, width, height, ExifInterface.TAG_ORIENTATION, orientation);
	}

	@Test
	public void tempFileIsCopiedOrTurnedUprightAndItsMarkerKept() throws Exception {
		File normal = Photos.jpeg(tmp.getRoot(), "n.jpg", 40, 30);
		File temp = new File(util.getTempFileName());
		// createTempFile returns the URI of the temp file. For a photo without orientation, the
		// temp file is a byte-for-byte copy.
		assertEquals(Uri.fromFile(temp), util.createTempFile(Uri.fromFile(normal)));
		assertArrayEquals(Files.readAllBytes(normal.toPath()), Files.readAllBytes(temp.toPath()));
		// A second call while the temp file still exists leaves its bytes as they were.
		util.createTempFile(Uri.fromFile(photo("other.jpg", 20, 10, "1")));
		assertArrayEquals(Files.readAllBytes(normal.toPath()), Files.readAllBytes(temp.toPath()));

		// The changed marker is set by tempFileChanged and cleared by resetTempFileChange.
		// deleteTempFile clears it as well as removing the file.
		assertFalse(util.isTempFileChanged());
		util.tempFileChanged();
		assertTrue(util.isTempFileChanged());
		util.resetTempFileChange();
		assertFalse(util.isTempFileChanged());
		util.tempFileChanged();
		util.deleteTempFile();
		assertFalse(temp.exists() || util.isTempFileChanged());

		// EXIF orientation 6 is a quarter turn, so the 400x300 source is written upright as
		// 300x400.
		util.createTempFile(Uri.fromFile(photo("r.jpg", 400, 300, "6")));
		assertEquals("300x400", Photos.size(temp));
		// Renaming moves the temp file into the working directory under the new name.
		util.renameTempFile("kept.jpg");
		assertFalse(temp.exists());
		assertTrue(new File(util.getWorkingDirectory(), "kept.jpg").exists());

		// A null URI returns null and shows a toast.
		assertNull(util.createTempFile(null));
		assertEquals("Not a valid file", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exifDatesCameraExposureAndGpsAreCopied() throws Exception {
		File source = Photos.jpegWithExif(tmp.getRoot(), "s.jpg", 40, 30,
				ExifInterface.TAG_DATETIME_ORIGINAL, "2020:01:02 03:04:05", ExifInterface.TAG_DATETIME_DIGITIZED, "2020:01:02 03:04:06",
				ExifInterface.TAG_DATETIME, "2020:01:02 03:04:07", ExifInterface.TAG_MAKE, "Maker", ExifInterface.TAG_MODEL, "Model 1",
				ExifInterface.TAG_EXPOSURE_TIME, "0.01", ExifInterface.TAG_FLASH, "1",
				ExifInterface.TAG_F_NUMBER, "2.8", ExifInterface.TAG_APERTURE_VALUE, "5/1",
				ExifInterface.TAG_GPS_LATITUDE, "51/1,30/1,0/1", ExifInterface.TAG_GPS_LATITUDE_REF, "N",
				ExifInterface.TAG_GPS_LONGITUDE, "0/1,7/1,30/1", ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
		File destination = Photos.jpeg(tmp.getRoot(), "d.jpg", 40, 30);
		assertTrue(util.addEXIFData(source.getPath(), destination.getPath()));

		ExifInterface exif = new ExifInterface(destination.getPath());
		assertEquals("2020:01:02 03:04:05", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
		assertEquals("2020:01:02 03:04:06", exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED));
		assertEquals("2020:01:02 03:04:07", exif.getAttribute(ExifInterface.TAG_DATETIME));
		assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE));
		assertEquals("Model 1", exif.getAttribute(ExifInterface.TAG_MODEL));
		assertEquals(0.01, exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0), 1e-6);
		assertEquals(1, exif.getAttributeInt(ExifInterface.TAG_FLASH, 0));
		assertEquals(2.8, exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0), 1e-6);
		float[] latLong = new float[2];
		assertTrue(exif.getLatLong(latLong));
		// Latitude 51/1,30/1,0/1 is 51 + 30/60 = 51.5. Longitude 0/1,7/1,30/1 is 7/60 + 30/3600 =
		// 0.125, and the W reference makes it negative.
		assertEquals(51.5, latLong[0], 1e-4);
		assertEquals(-0.125, latLong[1], 1e-4);

		File text = tmp.newFile("t.txt");
		Files.write(text.toPath(), "text".getBytes());
		// A source that is not a JPEG makes addEXIFData return false.
		assertFalse(util.addEXIFData(text.getPath(), destination.getPath()));
	}

	@Test
	public void pathsNamesAndTypes() throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		// A content URI resolves through the provider's single column, a file URI gives its own
		// path, and null gives an empty string.
		assertEquals("/sdcard/DCIM/p.jpg", util.getPathFromUri(Uri.parse("content://media/external/images/p.jpg")));
		assertEquals("/a/b/p.jpg", util.getPathFromUri(Uri.parse("file:///a/b/p.jpg")));
		assertEquals("", util.getPathFromUri(null));

		File dir = util.getWorkingDirectory();
		// The working directory exists and its name ends with PhotoCompress.
		assertTrue(dir.isDirectory() && dir.getName().endsWith("PhotoCompress"));
		Uri png = Uri.fromFile(new File(tmp.getRoot(), "photo.png"));
		// The output name keeps the base name, takes .jpg in place of .png, and gets _1 when that
		// name is already taken.
		File first = util.getUnusedFilename(png);
		assertEquals(new File(dir, "photo.jpg"), first);
		assertTrue(first.createNewFile());
		assertEquals(new File(dir, "photo_1.jpg"), util.getUnusedFilename(png));

		assertEquals("image/jpeg", util.getMimeType("/a/b/p.jpg"));
		assertEquals("text/plain", util.getMimeType("/a/b/t.txt"));
		// The stamp is the prefix, then 8 digits, an underscore and 9 digits.
		assertTrue(util.getDateTimeStamp("IMG_").matches("IMG_\\d{8}_\\d{9}"));
		assertEquals("/a/b", util.getParentDirPath("/a/b/p.jpg"));
	}
}
