/*
 * Robolectric tests of the Resize screen. They cover writing a scaled temp file, refusing sizes
 * that are too small or too large, how the fields follow the unit, the ratio, the presets and
 * focus changes, tell-only mode that only returns the chosen size, quick mode from remembered
 * values, and a relaunch that warns and restores values. tap() clicks and then drains the
 * background scheduler and the main looper, so ResizeAsync has finished before anything is
 * checked.
 */
package com.fenvania.photocompress;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** ResizeAsync is driven by the legacy background scheduler. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public class ResizeTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	Intent photo() throws Exception {
		return new Intent().setData(Uri.fromFile(Photos.jpeg(tmp.getRoot(), "p.jpg", 400, 300)));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types the width as a user would: focus on the field, then the text. */
	static void width(Resize r, String value) {
		// The focus request comes first because the screen reacts to focus changes on its fields,
		// as the last part of the fields test shows.
		r.findViewById(R.id.edtWidth).requestFocus();
		((EditText) r.findViewById(R.id.edtWidth)).setText(value);
	}

	static void tap(Resize r, int id) {
		r.findViewById(id).performClick();
		Robolectric.flushBackgroundThreadScheduler();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void resizeWritesTheScaledPhotoAndRemembersTheValues() throws Exception {
		Intent start = photo();
		Resize r = Robolectric.buildActivity(Resize.class, start).setup().get();
		// The aspect ratio label shows the original's size, here 400x300.
		assertEquals("400x300", text(r, R.id.tvAspectRatio));
		tap(r, R.id.radPixel);
		// In pixels with the ratio kept, width 200 of a 400x300 photo gives 200x150.
		width(r, "200");
		tap(r, R.id.btnResize);

		assertEquals("Resized, check preview", ShadowToast.getTextOfLatestToast());
		assertTrue(r.isFinishing());
		assertEquals("200x150", Photos.size(new File(r.util.getTempFileName())));
		assertTrue(r.util.isTempFileChanged());
		// A new screen built from the same intent restores the pixel unit and both values, so they
		// were saved.
		Resize again = Robolectric.buildActivity(Resize.class, start).setup().get();
		assertTrue(((RadioButton) again.findViewById(R.id.radPixel)).isChecked());
		assertEquals("200x150", text(again, R.id.edtWidth) + "x" + text(again, R.id.edtHeight));
	}

	@Test
	public void sizesTooSmallOrTooLargeAndFailedWritesAreRefusedAndTheScreenStays() throws Exception {
		Resize r = Robolectric.buildActivity(Resize.class, photo()).setup().get();
		tap(r, R.id.radPixel);
		// Width 1 is refused as too small. Width 2600 in pixels is refused with "Try smaller
		// values". Neither writes a temp file or closes the screen.
		width(r, "1");
		tap(r, R.id.btnResize);
		assertEquals("Size too small", ShadowToast.getTextOfLatestToast());
		width(r, "2600");
		tap(r, R.id.btnResize);
		assertEquals("Try smaller values", ShadowToast.getTextOfLatestToast());
		assertFalse(r.isFinishing());
		assertFalse(new File(r.util.getTempFileName()).exists());

		// With the temp path taken by a directory, a valid width still fails to write; the screen
		// shows the same toast and stays open.
		assertTrue(new File(r.util.getTempFileName()).mkdir());
		width(r, "200");
		tap(r, R.id.btnResize);
		assertEquals("Try smaller values", ShadowToast.getTextOfLatestToast());
		assertFalse(r.isFinishing());
	}

	@Test
	public void fieldsFollowTheUnitTheRatioThePresetsAndKeepTheirLastValue() throws Exception {
		Resize r = Robolectric.buildActivity(Resize.class, photo()).setup().get();
		// The aspect helpers use 4:3 with integer arithmetic: 200 gives 150, 150 gives 200, and
		// "1" gives 1*3/4 = 0.
		assertEquals(150, r.getAspectHeight("200"));
		assertEquals(200, r.getAspectWidth("150"));
		assertEquals(0, r.getAspectHeight("1"));
		width(r, "200");
		// Switching to pixels recomputes the height from the ratio, giving 150. Switching to
		// percent makes it equal the width, 200, since one percentage applies to both sides.
		tap(r, R.id.radPixel);
		assertEquals("150", text(r, R.id.edtHeight));
		tap(r, R.id.radPercentage);
		assertEquals("200", text(r, R.id.edtHeight));

		Spinner presets = (Spinner) r.findViewById(R.id.spnSizePreset);
		// Each case lists a preset index, the width and height it fills in, and its unit. Entries
		// 1 and 2 are percentages and entries 6 and 14 are pixel sizes.
		String[][] cases = {{"1", "50", "50", "%"}, {"2", "25", "25", "%"}, {"6", "640", "480", "px"}, {"14", "1920", "1200", "px"}};
		for (String[] k : cases) {
			presets.setSelection(Integer.parseInt(k[0]), true);
			ShadowLooper.idleMainLooper();
			assertEquals(k[1] + "x" + k[2], text(r, R.id.edtWidth) + "x" + text(r, R.id.edtHeight));
			assertEquals(k[3].equals("px"), ((RadioButton) r.findViewById(R.id.radPixel)).isChecked());
		}

		// A field left empty or at 0 gets its last value back when it loses focus. The width
		// returns to 640, and the height returns to the 1200 set by the last preset rather than a
		// figure from the ratio.
		EditText w = (EditText) r.findViewById(R.id.edtWidth), h = (EditText) r.findViewById(R.id.edtHeight);
		w.setText("640");
		h.requestFocus();
		w.requestFocus();
		w.setText("");
		h.requestFocus();
		assertEquals("640", w.getText().toString());
		h.setText("0");
		w.requestFocus();
		assertEquals("1200", h.getText().toString());
	}

	@Test
	public void tellOnlyHandsTheChosenSizeBack() {
		// In tell-only mode the aspect label and the Resize button are hidden and Don't resize is
		// shown. Next returns the chosen size as extras: unit 1 (percent, the default), ratio
		// kept, and 40 for both sides because the ratio copies the percentage.
		Intent start = new Intent().putExtra("tell-only-data", true);
		Resize r = Robolectric.buildActivity(Resize.class, start).setup().get();
		assertEquals(View.GONE, r.findViewById(R.id.tvAspectRatio).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.btnResize).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.btnDontResize).getVisibility());
		width(r, "40");
		tap(r, R.id.btnNext);
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		Intent size = shadowOf(r).getResultIntent();
		assertEquals(1, size.getByteExtra("resize-unit", (byte) 9));
		assertTrue(size.getBooleanExtra("aspect-ratio", false));
		assertEquals(40, size.getIntExtra("new-width", 0));
		assertEquals(40, size.getIntExtra("new-height", 0));

		Resize cancelled = Robolectric.buildActivity(Resize.class, start).setup().get();
		// Don't resize returns RESULT_CANCELED and closes the screen.
		tap(cancelled, R.id.btnDontResize);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void quickResizeUsesTheRememberedValuesAndReportsAFailure() throws Exception {
		// The remembered unit true means pixels: width 100 with the ratio kept gives 100x75, and
		// the stored height "1" is ignored. In percent, 100 would have left the photo at 400x300.
		RuntimeEnvironment.getApplication().getSharedPreferences("photo_compress_use", 0).edit()
				.putBoolean("resize-unit", true).putBoolean("aspect-ratio", true).putString("new-width", "100").putString("new-height", "1").commit();
		Resize r = Robolectric.buildActivity(Resize.class, photo().putExtra("extra-quick", true)).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		assertTrue(r.isFinishing());
		assertEquals("100x75", Photos.size(new File(r.util.getTempFileName())));

		// A remembered width of 2600 is refused, so quick mode finishes with RESULT_CANCELED.
		RuntimeEnvironment.getApplication().getSharedPreferences("photo_compress_use", 0).edit().putString("new-width", "2600").commit();
		Resize failed = Robolectric.buildActivity(Resize.class, photo().putExtra("extra-quick", true)).setup().get();
		assertTrue(failed.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
	}

	@Test
	public void relaunchAfterRunningOutOfMemoryWarnsAndRestoresTheValues() throws Exception {
		// The relaunch extras carry the unit as the id of its radio button, together with the
		// ratio and both values. The screen shows the warning dialog and puts the large values
		// back unchanged.
		Intent relaunch = photo().putExtra("abnormal-shutdown", true).putExtra("resize-unit", R.id.radPixel)
				.putExtra("aspect-ratio", false).putExtra("new-width", "3000").putExtra("new-height", "100");
		Resize r = Robolectric.buildActivity(Resize.class, relaunch).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Try smaller values. Previous values were too large.", shadowOf(alert).getMessage());
		assertTrue(((RadioButton) r.findViewById(R.id.radPixel)).isChecked());
		assertFalse(((CheckBox) r.findViewById(R.id.cbMaintainAspectRatio)).isChecked());
		assertEquals("3000x100", text(r, R.id.edtWidth) + "x" + text(r, R.id.edtHeight));
	}
}
