/*
 * Robolectric tests for the summary screen shown after a batch compress, for its buttons, and for
 * the About screen. AfterMultipleCompress is started from an intent carrying "original-list" and
 * "compressed-list" of file URIs. The tests check how it lays out the originals, where its two
 * buttons lead, and what it does when both lists are absent. The last test opens About through
 * item 0 of the options menus of Compress and Resize.
 */
package com.fenvania.photocompress;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AfterMultipleCompressTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes `originals` noise JPEGs of 30x20, named 0.jpg, 1.jpg and so on, into the temporary
	 * folder. The compressed list is Photos.uris() with no files, so it is always empty here.
	 */
	Intent lists(int originals) throws Exception {
		ArrayList<Uri> list = new ArrayList<>();
		for (int i = 0; i < originals; i++)
			list.add(Uri.fromFile(Photos.jpeg(tmp.getRoot(), i + ".jpg", 30, 20)));
		return new Intent().putParcelableArrayListExtra("original-list", list).putParcelableArrayListExtra("compressed-list", Photos.uris());
	}

	@Test
	public void showsTheOriginalsThreeARowAndOpensThePaidVersionsStorePage() throws Exception {
		Intent tap = lists(20);
		// Inserts, at index 1, a URI of a file that is never written, giving 21 entries of which
		// 20 exist. The layout assertions below still expect 20 images in all: four full rows of 3
		// and one more image in the fifth row make 13, which leaves the 7 of the label.
		tap.<Uri>getParcelableArrayListExtra("original-list").add(1, Uri.fromFile(new File(tmp.getRoot(), "gone.jpg")));
		AfterMultipleCompress after = Robolectric.buildActivity(AfterMultipleCompress.class, tap).setup().get();
		LinearLayout rows = (LinearLayout) after.findViewById(R.id.imgs_container);
		assertEquals(5, rows.getChildCount());
		for (int row = 0; row < 4; row++)
			assertEquals(3, ((ViewGroup) rows.getChildAt(row)).getChildCount());
		ViewGroup last = (ViewGroup) rows.getChildAt(4);
		assertTrue(last.getChildAt(0) instanceof ImageView);
		assertEquals("(+7 more)", ((TextView) last.getChildAt(1)).getText().toString());

		// The Replace original button is expected to open the store page of the other package
		// through a market: URI and to close this screen.
		after.findViewById(R.id.btnReplaceOriginal).performClick();
		assertEquals(Uri.parse("market://details?id=com.fenvania.photocompresspro"), shadowOf(after).getNextStartedActivity().getData());
		assertTrue(after.isFinishing());
	}

	@Test
	public void doNothingClosesAndMissingListsSayThereIsNothingToDo() throws Exception {
		AfterMultipleCompress after = Robolectric.buildActivity(AfterMultipleCompress.class, lists(2)).setup().get();
		assertEquals(2, ((ViewGroup) ((ViewGroup) after.findViewById(R.id.imgs_container)).getChildAt(0)).getChildCount());
		after.findViewById(R.id.btnDoNothing).performClick();
		assertTrue(after.isFinishing());
		assertNull(shadowOf(after).getNextStartedActivity());

		// An intent with neither list shows the toast and finishes at once, without waiting for a
		// tap.
		AfterMultipleCompress empty = Robolectric.buildActivity(AfterMultipleCompress.class, new Intent()).setup().get();
		assertEquals("No Possible action available.", ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isFinishing());
	}

	@Test
	public void aboutFromBothMenusShowsTheNameAndVersion() throws Exception {
		Intent photo = new Intent().setData(Uri.fromFile(Photos.jpeg(tmp.getRoot(), "p.jpg", 40, 30)));
		Activity[] screens = {Robolectric.buildActivity(Compress.class, photo).setup().get(), Robolectric.buildActivity(Resize.class, photo).setup().get()};
		for (Activity screen : screens) {
			// Menu item 0 opens About. About shows app_name followed by the package's versionName,
			// which is how the expected text is formed.
			About about = Robolectric.buildActivity(About.class, Photos.tapMenuItem(screen, 0)).setup().get();
			ViewGroup content = (ViewGroup) about.findViewById(android.R.id.content);
			assertEquals("Photo Compress 1.0", ((TextView) content.getChildAt(0)).getText().toString());
		}
	}
}
