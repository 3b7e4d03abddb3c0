/*
 * The About screen opened from the menus of Compress and Resize: shows the app's name and version.
 */
package com.fenvania.photocompress;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class About extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView tv = new TextView(this);
		tv.setText(getString(R.string.app_name) + " " + version);
		setContentView(tv);
	}
}
