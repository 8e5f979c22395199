/*
 * Shows the about screen with the app's version name from the package manager, after the localized
 * version label; a small helper builds blank RGB_565 bitmaps of a given size.
 */
package com.ixrorel.kittencannon.menu;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.TextView;

import com.ixrorel.kittencannon.R;

public class AboutActivity extends Activity {
	TextView textVersion;
	
	/**
	 * Returns a new bitmap of width by height in RGB_565, which uses two bytes per pixel and has
	 * no alpha.
	 */
	static public Bitmap createImage(int width, int height)  {
        Bitmap img = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        return img;
        
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.about);
        // The version stays "0.0.0" if the package lookup throws.
        String version = "0.0.0";
        try {
        	PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        	// now you have your version string
        	version = pi.versionName;
    	}
    	catch (Exception e) {
    	}
        
        textVersion = (TextView)findViewById(R.id.textVersion);
        textVersion.setText(new StringBuilder(getResources().getString(R.string.version)).append(" ").append(version).toString());
	}
}
