/*
 * Looks up the installed version name for a package id, and falls back to "<Not Installed>".
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

class PackageInfoHelper {

	static String getVersionName(Context ctx, String packageId) {
		PackageInfo pi = getPackageInfo(ctx, packageId);
		return pi != null ? pi.versionName : "<Not Installed>";
	}
	
	private static PackageInfo getPackageInfo(Context ctx, String packageId) {
		PackageInfo pi = null;
		try {
			// A missing package is not an error here: the exception is swallowed and pi stays
			// null.
			pi = ctx.getPackageManager().getPackageInfo(packageId, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return pi;
	}
}
