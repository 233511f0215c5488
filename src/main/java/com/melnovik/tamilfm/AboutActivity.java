package com.melnovik.tamilfm;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * About screen: the app's name and about text come from the layout, the version from the package.
 */
public class AboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		TextView versionText = (TextView) findViewById(R.id.aboutVersion);
		try {
			// Flags 0 request no extra package details; only versionName is read.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionText.setText("Version " + version);
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package leaves the version line blank instead of failing.
			versionText.setText("");
		}
	}

}
