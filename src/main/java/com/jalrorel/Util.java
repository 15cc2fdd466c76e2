/*
 * Static helpers read assets, the app version, manifest metadata, the SIM country and the language
 * through appContext, which Main.onCreate sets. Any exception caught inside a helper turns its
 * result into null.
 */
package com.jalrorel;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.InputStream;

public class Util {

	static public Context appContext=null;

	/**
	 * A leading slash is dropped, so "/font0" opens the asset "font0". A null context, an empty
	 * name or a missing asset all return null.
	 */
	public static InputStream getResourceAsStream(String name) {
		InputStream res = null;
		try {
			AssetManager assetManager = appContext.getAssets();
			res = assetManager.open(name.charAt(0)=='/' ? name.substring(1) : name);
		} catch (Exception e) {}
		return res;
	}

	/**
	 * Returns true without using its arguments.
	 */
	static public boolean sendMessage( String to, String text ) {
		return true;
	}

	static public String getVersion() {
		String res = null;
		try {
			PackageManager pm = appContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), 0);
			res = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {}

		return res;
	}
	
	/**
	 * Activities are checked in array order, and the first metadata string stored under property
	 * is returned. Any exception gives null.
	 */
	static public String getAppProperty(String property) {
		String res = null;
		try {
			PackageManager pm = appContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
			ActivityInfo[] acts = pi.activities;
			for(int i=0;i<acts.length;i++) {
				Bundle currBundle = acts[i].metaData;
				if (currBundle!=null)
					res = currBundle.getString(property);
				if (res!=null)
					break;
			}
		} catch (Exception e) {}

		return res;
	}

	static public String getSmsCenter() {
		// Returns the SIM country ISO code from TelephonyManager.
		String res = ((TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
		return res;
	}

	static public String getLocale() {
		// Gives the lowercased language code, such as "en".
		return appContext.getResources().getConfiguration().locale.getLanguage().toLowerCase();
	}
}
