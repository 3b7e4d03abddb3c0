/*
 * End-to-end runs of compression through the Compress screen, taken all the way to the written
 * files. The tests cover recompressing the temp file, a shared batch resized to a size chosen in
 * Resize, compress and share, a restart carrying its own settings, and the two settings
 * checkboxes. Each test taps a button, and run() then drains the background scheduler and the main
 * looper before any assertion. State carries between screens through the temp file seen by every
 * Utils, the "photo_compress_use" preferences that hold the quality, the working directory that
 * receives the outputs, and the notification manager.
 */
package com.fenvania.photocompress;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvania.photocompress.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs of CompressAsync to their end; its Looper.quit() needs the legacy looper (see NOTES). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public class CompressRunTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Background work is flushed first and the main looper second, so anything the background task
	 * posts back to the main thread is delivered before the test checks results.
	 */
	static void run() {
		Robolectric.flushBackgroundThreadScheduler();
		ShadowLooper.idleMainLooper();
	}

	/** Shares the files to Compress and answers its size request in Resize: Next with a width, or Don't resize. */
	static Compress batch(String percent, File... files) {
		// Compress answers a share by starting Resize to ask for a size. This helper builds Resize
		// from that exact intent, taps the button, and hands Resize's result code and intent back
		// to Compress, the way the framework would deliver an activity result. In this mode Resize
		// starts in percent with the ratio kept, so "50" halves both sides.
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, Photos.uris(files));
		Compress c = Robolectric.buildActivity(Compress.class, share).setup().get();
		Intent ask = shadowOf(c).getNextStartedActivity();
		Resize r = Robolectric.buildActivity(Resize.class, ask).setup().get();
		if (percent == null) {
			r.findViewById(R.id.btnDontResize).performClick();
		} else {
			((EditText) r.findViewById(R.id.edtWidth)).setText(percent);
			r.findViewById(R.id.btnNext).performClick();
		}
		shadowOf(c).receiveResult(ask, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		return c;
	}

	static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	/**
	 * A 200x100 photo carrying a Make tag and an original date, so a test can tell whether EXIF
	 * survives.
	 */
	File exifPhoto() throws Exception {
		return Photos.jpegWithExif(tmp.getRoot(), "a.jpg", 200, 100,
				ExifInterface.TAG_MAKE, "Maker", ExifInterface.TAG_DATETIME_ORIGINAL, "2020:01:02 03:04:05");
	}

	@Test
	public void compressButtonRecompressesTheTempFileAndRemembersTheQuality() throws Exception {
		// The test holds its own Utils, and the asserts below read the change that Compress made
		// through it. So the temp file name and its changed marker are the same for every Utils
		// instance, not kept per object.
		Utils util = new Utils(Robolectric.buildActivity(Activity.class).create().get());
		Uri temp = util.createTempFile(Uri.fromFile(Photos.jpeg(tmp.getRoot(), "p.jpg", 200, 150)));
		long copied = new File(util.getTempFileName()).length();
		Compress c = Robolectric.buildActivity(Compress.class, new Intent().setData(temp)).setup().get();
		((Spinner) c.findViewById(R.id.spnQuality)).setSelection(0, true);
		ShadowLooper.idleMainLooper();
		c.findViewById(R.id.btnCompress).performClick();
		run();

		assertTrue(c.isFinishing());
		assertTrue(util.isTempFileChanged());
		// The copy is a noise JPEG at quality 95, so rewriting it at 35 must bring it below half
		// its size.
		assertTrue(new File(util.getTempFileName()).length() < copied / 2);
		Compress again = Robolectric.buildActivity(Compress.class, new Intent().setData(temp)).setup().get();
		// A new screen shows 35 with "Last Used" selected, which shows the quality was saved when
		// the run ended.
		assertEquals("35", ((TextView) again.findViewById(R.id.tvQuality)).getText().toString());
		assertEquals("Last Used", ((Spinner) again.findViewById(R.id.spnQuality)).getSelectedItem());
	}

	@Test
	public void sharedBatchIsWrittenAtTheChosenSizeWithItsExifAndANotification() throws Exception {
		// The batch holds two photos and one text file that no decoder accepts.
		File a = exifPhoto(), b = Photos.jpeg(tmp.getRoot(), "b.jpg", 100, 80), text = tmp.newFile("notes.txt");
		Files.write(text.toPath(), "not a photo".getBytes());
		Compress c = batch("50", a, b, text);
		File dir = c.util.getWorkingDirectory();
		// Creating a.jpg in the working directory beforehand forces the output for a to take the
		// next free name, a_1.jpg.
		assertTrue(new File(dir, "a.jpg").createNewFile());
		c.findViewById(R.id.btnCompress).performClick();
		run();

		assertTrue(c.isFinishing());
		File outA = new File(dir, "a_1.jpg"), outB = new File(dir, "b.jpg");
		// At 50 percent with the ratio kept, 200x100 becomes 100x50 and 100x80 becomes 50x40.
		assertEquals("100x50", Photos.size(outA));
		assertEquals("50x40", Photos.size(outB));
		assertFalse(new File(dir, "notes.jpg").exists());
		ExifInterface exif = new ExifInterface(outA.getPath());
		assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE));
		assertEquals("2020:01:02 03:04:05", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));

		Notification n = notifications().get(0);
		// The notification's tap intent opens AfterMultipleCompress. Its compressed list holds
		// only the two outputs, while its original list keeps a null in third place for the text
		// file, so the two lists differ in length.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AfterMultipleCompress.class.getName(), tap.getComponent().getClassName());
		assertEquals(Photos.uris(outA, outB), tap.getParcelableArrayListExtra("compressed-list"));
		assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b), null), tap.getParcelableArrayListExtra("original-list"));
	}

	@Test
	public void compressAndShareSendsEveryOutput() throws Exception {
		Compress c = batch(null, Photos.jpeg(tmp.getRoot(), "a.jpg", 60, 40), Photos.jpeg(tmp.getRoot(), "b.jpg", 40, 60));
		// button2 is compress and share. Because batch(null) chose Don't resize, the 60x40 input
		// keeps its size.
		c.findViewById(R.id.button2).performClick();
		run();

		File dir = c.util.getWorkingDirectory();
		Intent shared = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
		assertEquals("image/*", shared.getType());
		assertEquals(Photos.uris(new File(dir, "a.jpg"), new File(dir, "b.jpg")), shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertEquals("60x40", Photos.size(new File(dir, "a.jpg")));
	}

	@Test
	public void restartRunsAtTheQualityItCarriesAndKeepsTheEarlierOutputs() throws Exception {
		File photo = Photos.jpeg(tmp.getRoot(), "a.jpg", 200, 150);
		// The remembered quality is 95, but the restart intent carries 10. An output under a third
		// of the input's size shows the intent's quality wins.
		RuntimeEnvironment.getApplication().getSharedPreferences("photo_compress_use", 0).edit().putInt("quality", 95).commit();
		ArrayList<Uri> earlier = Photos.uris(new File(tmp.getRoot(), "earlier.jpg"));
		// A restart intent with the abnormal-shutdown flag, its quality, the spinner item, the
		// share flag and the outputs already made. Compress starts the run from onCreate without
		// any tap.
		Intent restart = new Intent(Intent.ACTION_SEND_MULTIPLE)
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, Photos.uris(photo))
				.putExtra("abnormal-shutdown", true).putExtra("quality", 10).putExtra("spinner-selected-item", 0)
				.putExtra("compress-share", true).putParcelableArrayListExtra("compressed-list", earlier);
		Compress c = Robolectric.buildActivity(Compress.class, restart).setup().get();
		run();

		assertTrue(c.isFinishing());
		File out = new File(c.util.getWorkingDirectory(), "a.jpg");
		// The shared list has the earlier outputs first, followed by this run's output.
		assertEquals(Photos.uris(new File(tmp.getRoot(), "earlier.jpg"), out),
				shadowOf(c).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertTrue(out.length() < photo.length() / 3);
	}

	@Test
	public void settingsFromBothMenusTurnOffTheNotificationAndTheExifCopy() throws Exception {
		Compress c = batch(null, exifPhoto());
		Resize r = Robolectric.buildActivity(Resize.class, new Intent().setData(Uri.fromFile(exifPhoto()))).setup().get();
		for (Activity screen : new Activity[] {c, r})
			assertEquals(SettingsActivity.class.getName(), Photos.tapMenuItem(screen, 1).getComponent().getClassName());
		assertTrue(c.util.askReplaceOriginal() && c.util.keepMetadata());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Both checkboxes start checked. Unchecking them writes to the default shared preferences,
		// and the asserts below read the new values back through the Utils held by Compress.
		for (String key : new String[] {"ask_replace_original_img", "keep_metadata"}) {
			CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
			assertTrue(box.isChecked());
			box.setChecked(false);
		}
		assertFalse(c.util.askReplaceOriginal());
		assertFalse(c.util.keepMetadata());

		c.findViewById(R.id.btnCompress).performClick();
		run();
		File out = new File(c.util.getWorkingDirectory(), "a.jpg");
		// With no resize the size stays 200x100. With both settings off, the output has no Make
		// tag and no notification is posted.
		assertEquals("200x100", Photos.size(out));
		assertNull(new ExifInterface(out.getPath()).getAttribute(ExifInterface.TAG_MAKE));
		assertTrue(notifications().isEmpty());
	}
}
