package com.fenvania.photocompress;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sharedPhotosOpenTheScreenAndAskResizeForASize() throws Exception {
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
}
