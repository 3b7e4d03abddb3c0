/*
 * The Settings screen opened from the menus of Compress and Resize. Its two checkboxes are kept in
 * the default shared preferences, where Utils.askReplaceOriginal and Utils.keepMetadata read them.
 */
package com.fenvania.photocompress;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
