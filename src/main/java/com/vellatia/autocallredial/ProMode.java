package com.vellatia.autocallredial;

import android.content.Context;
import android.content.pm.PackageManager;

public class ProMode{

	/*
	 * Checks whether the pro key package is signed with the same key as the main package
	 *
	 * the key package is the main package name with the word .prokey
	 */
	public static boolean isInPaidMode(Context activity){

		boolean b = false;

		String main_package = "com.vellatia.autocallredial"; //This is the regular package
		String pro_key_package = "com.vellatia.autocallredial.prokey";

		isPackageInstalled(pro_key_package , activity);

		PackageManager pacman = activity.getPackageManager();
		// checkSignatures returns SIGNATURE_MATCH only when both packages are installed and share
		// signing certificates. A missing key package yields another code, so the result is false.
		int p = pacman.checkSignatures(main_package, pro_key_package);

		if (p == PackageManager.SIGNATURE_MATCH){
			b = true; 
		}

		if(b){ //return true only if the pro key package has been signed with the key as the normal package
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Any lookup failure, including a package that is not found, reports false.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (Exception e) {
			installed = false;
		}
		return installed;
	}	

}
