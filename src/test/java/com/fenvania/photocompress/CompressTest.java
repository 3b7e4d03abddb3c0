/*
 * Robolectric tests of the Compress screen that stop short of a batch run. They cover what a share
 * opens, quick mode on the temp file and its failure, how the quality slider and spinner drive
 * each other, and how getNewDimension works out a target size from the resize fields.
 */
package com.fenvania.photocompress;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sharedPhotosOpenTheScreenAndAskResizeForASize() throws Exception {
		// Two shared photos keep the screen open with the action bar and the share button showing.
		// Compress also starts Resize with "tell-only-data", so Resize only reports a size back.
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, Photos.uris(
						Photos.jpeg(tmp.getRoot(), "a.jpg", 40, 30), Photos.jpeg(tmp.getRoot(), "b.jpg", 30, 40)));
		Compress c = Robolectric.buildActivity(Compress.class, share).setup().get();
		assertFalse(c.isFinishing());
		assertTrue(c.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, c.findViewById(R.id.button2).getVisibility());
		Intent asked = shadowOf(c).getNextStartedActivity();
		assertEquals(Resize.class.getName(), asked.getComponent().getClassName());
		assertTrue(asked.getBooleanExtra("tell-only-data", false));
	}

	@Test
	public void shareWithoutAListClosesAtOnce() {
		// A multiple share with no EXTRA_STREAM list finishes at once and starts nothing.
		Compress c = Robolectric.buildActivity(Compress.class, new Intent(Intent.ACTION_SEND_MULTIPLE)).setup().get();
		assertTrue(c.isFinishing());
		assertNull(shadowOf(c).getNextStartedActivity());
	}

	@Test
	public void quickCompressRewritesTheTempFileWithoutATapOrReportsAFailure() throws Exception {
		Utils util = new Utils(Robolectric.buildActivity(Activity.class).create().get());
		Uri temp = util.createTempFile(Uri.fromFile(Photos.jpeg(tmp.getRoot(), "p.jpg", 200, 150)));
		long copied = new File(util.getTempFileName()).length();
		RuntimeEnvironment.getApplication().getSharedPreferences("photo_compress_use", 0).edit().putInt("quality", 20).commit();
		// In quick mode, "extra-quick" compresses the temp file at the remembered quality 20
		// inside onCreate. Compress then finishes with RESULT_OK without waiting for a tap.
		Compress c = Robolectric.buildActivity(Compress.class, new Intent().setData(temp).putExtra("extra-quick", true)).setup().get();

		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertTrue(util.isTempFileChanged());
		assertTrue(new File(util.getTempFileName()).length() < copied / 2);
		// compressPhoto returns false when the destination path is an existing directory.
		assertFalse(c.compressPhoto(util.getTempFileName(), tmp.newFolder().getPath(), Bitmap.CompressFormat.JPEG, 50, null, null));

		// With the temp file deleted, quick mode still finishes but reports RESULT_CANCELED.
		assertTrue(new File(util.getTempFileName()).delete());
		Compress failed = Robolectric.buildActivity(Compress.class, new Intent().setData(temp).putExtra("extra-quick", true)).setup().get();
		assertTrue(failed.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
	}

	@Test
	public void sliderBandsMoveTheSpinnerAndEachEntrySetsItsQuality() {
		RuntimeEnvironment.getApplication().getSharedPreferences("photo_compress_use", 0).edit().putInt("quality", 55).commit();
		Compress c = Robolectric.buildActivity(Compress.class, new Intent()).setup().get();
		Spinner spinner = (Spinner) c.findViewById(R.id.spnQuality);
		SeekBar slider = (SeekBar) c.findViewById(R.id.skbQuality);
		// The slider moves the spinner in bands. Progress up to 40 selects entry 0, 41 to 70
		// selects entry 1, and 71 and above select entry 2.
		int[][] bands = {{40, 0}, {41, 1}, {70, 1}, {71, 2}, {0, 0}};
		for (int[] band : bands) {
			slider.setProgress(band[0]);
			assertEquals(band[1], spinner.getSelectedItemPosition());
		}
		// In the other direction, entry 2 sets 80, entry 1 sets 60 and entry 0 sets 35. Entry 3
		// restores the remembered 55. Each selection callback is posted, so the main looper must
		// be idled before reading the slider.
		int[][] entries = {{2, 80}, {1, 60}, {0, 35}, {3, 55}};
		for (int[] entry : entries) {
			spinner.setSelection(entry[0], true);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(entry[1], slider.getProgress());
		}
		assertEquals("55", ((TextView) c.findViewById(R.id.tvQuality)).getText().toString());
	}

	@Test
	public void newDimensionInPixelsAndPercentWithAndWithoutTheRatio() {
		// The activity is only built, not set up; getNewDimension reads nothing but the four
		// fields set below.
		Compress c = Robolectric.buildActivity(Compress.class, new Intent()).get();
		Dimension old = new Dimension();
		old.width = 4000;
		old.height = 3000;
		// unit (0 pixel, 1 percent), ratio kept, new width, new height, expected width and height
		int[][] cases = {{0, 1, 800, 100, 800, 600}, {0, 0, 800, 100, 800, 100}, {1, 1, 50, 10, 2000, 1500}, {1, 0, 50, 10, 2000, 300}};
		// Traced from 4000x3000. In pixels with the ratio kept, width 800 gives height
		// 3000*800/4000 = 600 and the typed 100 is ignored; without the ratio, 800x100 is taken as
		// given. At 50 percent with the ratio kept, both sides are halved to 2000x1500; without it
		// the height uses its own 10 percent, giving 2000x300.
		for (int[] k : cases) {
			c.resizeUnit = (byte) k[0];
			c.maintainAspectRatio = k[1] == 1;
			c.newWidth = k[2];
			c.newHeight = k[3];
			Dimension d = c.getNewDimension(old);
			assertEquals(k[4] + "x" + k[5], d.width + "x" + d.height);
		}
	}
}
